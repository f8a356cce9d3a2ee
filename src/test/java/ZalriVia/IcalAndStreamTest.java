/*
 * Checks two parsers against fixed text. A VTIMEZONE block is read through IcalReader into
 * VTimeZone, written back with serialize, compared with areEqual and duplicated by copyOf and
 * clone. Folded lines, a parameter, a URL line and a second component go in, and the expected
 * output shows which of them come back out. StreamHandler is fed an XMPP client stream in
 * seven-character chunks. It must hand each piece, with its leading whitespace, to a
 * StreamListener in order, or fail with code 603 on a wrong root or close tag. Unbalanced calendar
 * text fails in IcalReader with code 601.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * iCalendar time zones (VTimeZone over IcalReader and IcalWriter) and the XMPP stream splitter
 * (StreamHandler) fed a recorded client stream.
 */
class IcalAndStreamTest {

    /**
     * The URL value is folded across two lines (a CRLF then one space), the DAYLIGHT name carries
     * a LANGUAGE parameter, DAYLIGHT comes before STANDARD, and a VEVENT follows; the assertions
     * show which of these survive parsing and writing.
     */
    static final String CALENDAR = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\n"
            + "LAST-MODIFIED:20230101T000000Z\r\nURL:http://tz.example.test/Eur\r\n ope/Berlin\r\n"
            + "BEGIN:DAYLIGHT\r\nDTSTART:19810329T020000\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\n"
            + "TZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nTZNAME;LANGUAGE=de:CEST\r\nEND:DAYLIGHT\r\n"
            + "BEGIN:STANDARD\r\nDTSTART:19961027T030000\r\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\n"
            + "TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nTZNAME:CET\r\nEND:STANDARD\r\nEND:VTIMEZONE\r\n"
            + "BEGIN:VEVENT\r\nSUMMARY:x\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";

    /**
     * Parsing takes two steps: the reader splits the whole text into content lines, then VTimeZone
     * picks its block out of that reader.
     */
    static VTimeZone parse(String text) {
        IcalReader reader = new IcalReader();
        reader.parse(text);
        VTimeZone zone = new VTimeZone();
        zone.parse(reader);
        return zone;
    }

    @Test
    void aTimeZoneIsParsedWrittenComparedAndCopied() throws Exception {
        VTimeZone zone = parse(CALENDAR);
        // Unfolding drops the single leading space of the continuation line and joins it to the
        // line before, so "Eur" and "ope/Berlin" become one value.
        assertEquals("http://tz.example.test/Europe/Berlin", zone.getUrl());
        // The LANGUAGE parameter is dropped and only the value after the colon is kept.
        assertEquals("CEST", zone.getDaylightName());
        assertEquals("FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU", zone.getStandardRrule());
        // The expected output writes STANDARD before DAYLIGHT whatever the input order, leaves out
        // the URL line and the TZNAME parameter, and ignores the VEVENT.
        assertEquals("BEGIN:VTIMEZONE\r\nTZID:Europe/Berlin\r\nLAST-MODIFIED:20230101T000000Z\r\n"
                + "BEGIN:STANDARD\r\nDTSTART:19961027T030000\r\nRRULE:FREQ=YEARLY;BYMONTH=10;BYDAY=-1SU\r\n"
                + "TZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\nTZNAME:CET\r\nEND:STANDARD\r\n"
                + "BEGIN:DAYLIGHT\r\nDTSTART:19810329T020000\r\nRRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU\r\n"
                + "TZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\nTZNAME:CEST\r\nEND:DAYLIGHT\r\nEND:VTIMEZONE\r\n",
                zone.serialize());

        VTimeZone copy = VTimeZone.copyOf(zone);
        VTimeZone clone = (VTimeZone) zone.clone();
        // clone must give a distinct object, and the edit below shows its fields are not shared:
        // zone keeps CET after the clone's standard name is set to MEZ.
        assertNotSame(zone, clone);
        assertTrue(VTimeZone.areEqual(zone, copy));
        assertTrue(VTimeZone.areEqual(zone, clone));
        clone.setStandardName("MEZ");
        assertFalse(VTimeZone.areEqual(zone, clone));
        assertEquals("CET", zone.getStandardName());

        // The raw text of the block is part of the zone: the same zone read back from its own
        // text is another zone, and a calendar without a zone changes nothing.
        VTimeZone again = parse("BEGIN:VCALENDAR\r\n" + zone.serialize() + "END:VCALENDAR\r\n");
        assertEquals(zone.serialize(), again.serialize());
        assertFalse(VTimeZone.areEqual(zone, again));
        again.parse(readerOf("BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n"));
        assertEquals("Europe/Berlin", again.getTzid());
        // A zone with nothing set writes no text at all, not an empty BEGIN/END pair.
        assertEquals("", new VTimeZone().serialize());
    }

    static IcalReader readerOf(String text) {
        IcalReader reader = new IcalReader();
        reader.parse(text);
        return reader;
    }

    @Test
    void longLinesAreFoldedAtSeventyFiveOctetsAndReadBack() {
        VTimeZone zone = new VTimeZone();
        // Each repeated word has two letters that take two UTF-8 bytes each, so 13 characters are
        // 15 bytes; folding has to count octets, not chars, to stay within the limit.
        zone.setTzid("/example.test/Zeitzone/" + "Größenordnung".repeat(6));
        String text = zone.serialize();
        for (String line : text.split("\r\n")) {
            // The limit holds for every physical line, continuation lines with their leading space
            // included; the line itself is the failure message.
            assertTrue(line.getBytes(java.nio.charset.StandardCharsets.UTF_8).length <= 75, line);
        }
        // Proves the value really needed folding, so the length check above is not passing on one
        // short line.
        assertTrue(text.contains("\r\n "));
        // Reading the folded text back must restore the exact value, two-byte letters included.
        assertEquals(zone.getTzid(), parse("BEGIN:VCALENDAR\r\n" + text + "END:VCALENDAR\r\n").getTzid());
    }

    @Test
    void unbalancedCalendarTextIsRefused() {
        // A block closed by the wrong END and a block never closed are both refused with code 601.
        assertEquals(601, assertThrows(IcalException.class,
                () -> readerOf("BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\nEND:VCALENDAR\r\n")).getCode());
        assertEquals(601, assertThrows(IcalException.class,
                () -> readerOf("BEGIN:VCALENDAR\r\nBEGIN:VTIMEZONE\r\n")).getCode());
    }

    /** Collects what the splitter hands on. */
    static class Parts implements StreamListener {
        /**
         * Each entry is tagged with the callback that produced it, so one list checks both the
         * kind and the order of events.
         */
        final List<String> list = new ArrayList<>();

        public void onStreamOpen(String text) {
            list.add("open " + text);
        }

        public void onChildElement(String text) {
            list.add("child " + text);
        }

        public void onStreamClose(String text) {
            list.add("close " + text);
        }
    }

    /**
     * The expected open event carries the XML declaration too, so the declaration is handed on as
     * part of the opening text.
     */
    static final String OPEN = "<?xml version='1.0'?><stream:stream to='example.test' xmlns='jabber:client'"
            + " xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";

    /**
     * Each stanza starts with the newline that separates it from the one before, and the expected
     * child texts keep it. The cases put > and an escaped < in text, > inside a quoted attribute,
     * a self-closing element, a comment holding a tag, and a CDATA section holding an end tag,
     * none of which may open or close an element.
     */
    static final String[] STANZAS = {
        "\n<message to='b@example.test' type='chat'><body>a &lt; b > c</body></message>",
        "\n<presence/>",
        "\n<iq type='get' id='r1' title=\"x>y\"><query xmlns='jabber:iq:roster'/></iq>",
        "\n<!-- <message> --><message><body><![CDATA[</message>]]></body></message>",
    };

    @Test
    void aClientStreamIsSplitIntoOpenTagStanzasAndCloseTag() {
        Parts parts = new Parts();
        StreamHandler handler = new StreamHandler(parts, null);
        String stream = OPEN + String.join("", STANZAS) + "\n</stream:stream>";
        // Fed in pieces, as a socket delivers it.
        for (int i = 0; i < stream.length(); i += 7) {
            handler.write(stream.substring(i, Math.min(stream.length(), i + 7)));
        }
        List<String> expected = new ArrayList<>();
        expected.add("open " + OPEN);
        for (String s : STANZAS) {
            expected.add("child " + s);
        }
        // The close event also keeps the whitespace before the end tag.
        expected.add("close \n</stream:stream>");
        assertEquals(expected, parts.list);
    }

    @Test
    void aWrongRootOrCloseTagFailsWith603() {
        // Three failures: a root element that is not the stream, a stream element bound to another
        // namespace, and an end tag that does not match the open child.
        for (String bad : new String[] {"<html xmlns='http://www.w3.org/1999/xhtml'>",
            "<stream:stream xmlns:stream='urn:other'>", OPEN + "<message></iq>"}) {
            Parts parts = new Parts();
            StreamHandler handler = new StreamHandler(parts, null);
            DerException e = assertThrows(DerException.class, () -> handler.write(bad));
            assertEquals(603, e.getCode());
            // The open event fires only when the stream tag itself is valid. On a mismatched close
            // the open event has already been delivered and the broken child is not.
            assertEquals(bad.startsWith(OPEN) ? List.of("open " + OPEN) : List.of(), parts.list);
        }
    }
}
