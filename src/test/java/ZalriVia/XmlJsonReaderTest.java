/*
 * Exercises the document readers against one local HTTP server and otherwise in memory.
 * XmlDocument parses XML into a tree and answers path queries; JsonReader does the same for JSON
 * while keeping tokens as written. JsonFeedReader flattens one JSON object into name and value
 * pairs, and XmlTextParser reports text, comment and CDATA events to a ResultListener2. Each
 * reader is parsed first, then selectPath moves a current node that getText, getNamespace,
 * getCurrentPath and the like read. Parse failures are checked by EncodingException code, and the
 * two nested listener classes turn callbacks into strings the assertions compare.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The XML and JSON readers on their own: paths over XPathNode, XmlTextParser's events, JsonFeedReader. */
class XmlJsonReaderTest {

    /**
     * Holds a DOCTYPE, a default namespace urn:d beside a prefixed one, entity references in text
     * and attributes, a CDATA section and an empty element, so each path form below has something
     * to match.
     */
    static final String SOAP = "<?xml version='1.0'?><!DOCTYPE e [<!ENTITY x 'y'>]>\n"
            + "<S:Envelope xmlns:S='urn:soap' xmlns='urn:d'><S:Body>\n"
            + "<r a='1' x:b='&lt;2' xmlns:x='urn:x'><i>one &amp; </i><i>two<![CDATA[<&>]]></i><j/>"
            + "<x:i k='v'>three</x:i></r></S:Body></S:Envelope>";

    @Test
    void pathsSelectOverTheTree() {
        List<String> events = new ArrayList<>();
        XmlDocument doc = new XmlDocument(new Recorder(events), null);
        doc.parse(SOAP);
        // After parsing, the current node is the root, named by its qualified name.
        assertEquals("/S:Envelope", doc.getCurrentPath());
        Map<String, String> found = new LinkedHashMap<>();
        // Prefixes may be dropped, [n] counts same-named siblings from 1, a bare [3] takes the
        // third child of any name, i[@k='v'] and last()-1 also match x:i by its local name, ..
        // climbs to the parent, and the relative i[1] resolves from r, where the previous path
        // left the current node.
        for (String path : new String[] {"/Envelope/Body/r/i[2]", "/S:Envelope/S:Body/r/[3]", "/Envelope/Body/r/x:i",
                "/Envelope/Body/r/i[@k='v']", "/Envelope/Body/r/i[last()-1]", "/Envelope/Body/r/j/..", "i[1]"}) {
            doc.selectPath(path);
            // Text comes back with entities decoded and CDATA content joined to the text before
            // it.
            found.put(path, doc.getCurrentPath() + " " + doc.getNamespace() + " " + doc.getText());
        }
        assertEquals("{/Envelope/Body/r/i[2]=/S:Envelope/S:Body/r/i urn:d two<&>, "
                + "/S:Envelope/S:Body/r/[3]=/S:Envelope/S:Body/r/j urn:d , "
                + "/Envelope/Body/r/x:i=/S:Envelope/S:Body/r/x:i urn:x three, "
                + "/Envelope/Body/r/i[@k='v']=/S:Envelope/S:Body/r/x:i urn:x three, "
                + "/Envelope/Body/r/i[last()-1]=/S:Envelope/S:Body/r/i urn:d two<&>, "
                + "/Envelope/Body/r/j/..=/S:Envelope/S:Body/r urn:d , "
                + "i[1]=/S:Envelope/S:Body/r/i urn:d one & }", found.toString());
        doc.selectPath("/Envelope/Body/r");
        // An attribute is found by local or qualified name, with &lt; decoded; r has four
        // children.
        assertEquals("1 <2 <2 4", doc.getAttribute("a") + " " + doc.getAttribute("b") + " " + doc.getAttribute("x:b")
                + " " + doc.getChildren().size());
        doc.selectPath("/Envelope/Body/r/i[2]");
        // getSubTree returns the element's markup as written, CDATA markers included.
        assertEquals("<i>two<![CDATA[<&>]]></i>", doc.getSubTree());
        // A missing index, an unknown prefix, an unmatched attribute and a path that skips the
        // root all miss.
        for (String none : new String[] {"/Envelope/Body/r/i[4]", "/Q:Envelope", "/Envelope/Body/r/i[@k='w']", "/Body"}) {
            assertFalse(doc.hasPath(none), none);
        }
        // selectPath on a missing path throws, with code 207, where hasPath only answers false.
        assertEquals(207, assertThrows(EncodingException.class, () -> doc.selectPath("/Body")).getCode());
        // Recorder drops whitespace-only text; the DOCTYPE and the CDATA section arrive as special
        // sections, separate from the text before them.
        assertEquals("[section <!DOCTYPE e [<!ENTITY x 'y'>]>, start S:Envelope, start S:Body, start r, start i, text one & , "
                + "end i, start i, text two, section <![CDATA[<&>]]>, end i]", events.subList(0, 11).toString());
        assertEquals("end S:Envelope", events.get(events.size() - 1));

        XmlDocument empty = new XmlDocument(null, null);
        empty.parse("<a><b k='x'>one</b><b k=''>two</b></a>");
        // An empty predicate value matches only the element whose attribute is empty.
        assertEquals("two", empty.selectPath("/a/b[@k='']").getText());
    }

    @Test
    void badXmlIsReportedWithItsCode() {
        XmlDocument doc = new XmlDocument(null, null);
        Map<String, Integer> codes = new LinkedHashMap<>();
        for (String bad : new String[] {"<a><b></a>", "</a>", "<a>", "<a x=1/>", "<a/><b/>", "text<a/>", "", "<a><!-- x",
                "<a b='1'"}) {
            codes.put(bad, assertThrows(EncodingException.class, () -> doc.parse(bad)).getCode());
        }
        // Mismatched or stray end tags give 201; input that stops early, including empty input,
        // gives 205; an unquoted attribute, a second root or text before the root give 204.
        assertEquals("{<a><b></a>=201, </a>=201, <a>=205, <a x=1/>=204, <a/><b/>=204, text<a/>=204, =205, "
                + "<a><!-- x=205, <a b='1'=205}", codes.toString());
        // With validation off, unclosed elements are accepted and stay nested in the tree.
        doc.setValidate(false);
        doc.parse("<a><b><c></a>");
        assertEquals("/a/b/c", doc.selectPath("/a/b/c").getPath());
    }

    @Test
    void jsonReaderPathsReadRawTokens() {
        JsonReader json = new JsonReader(null, null);
        json.parse("{\"d\": {\"results\": [{\"Name\": \"A\\\"b\", \"n\": 1.5e3}, {\"Name\": null}]}, \"e\": []}");
        // The JSON root is named json in paths, and array items are addressed by [n] from 1.
        json.selectPath("/json/d/results/[2]/Name");
        // A JSON null comes back as its literal token.
        assertEquals("null /json/d/results/[2]/Name", json.getText() + " " + json.getCurrentPath());
        json.selectPath("/json/d/results/[1]");
        // getSubTree returns the object's text exactly as written, spacing and escapes kept.
        assertEquals("{\"Name\": \"A\\\"b\", \"n\": 1.5e3}", json.getSubTree());
        // Values stay raw: the string keeps its quotes and escape, and the number keeps its
        // exponent form.
        assertEquals("\"A\\\"b\" 1.5e3", ((JsonNode) json.getChildren().get(0)).getValue() + " "
                + ((JsonNode) json.getChildren().get(1)).getValue());
        assertTrue(json.hasPath("/json/e") && !json.hasPath("/json/d/results/[3]"));

        Map<String, Integer> codes = new LinkedHashMap<>();
        for (String bad : new String[] {"{\"a\":1,}", "{\"a\" 1}", "[1,2", "{'a':1}", "{a:1}", "tru", "1 2", "\"abc"}) {
            codes.put(bad, assertThrows(EncodingException.class, () -> json.parse(bad)).getCode());
        }
        // A trailing comma, a missing colon, single quotes, an unquoted name, a broken literal and
        // a second top-level value give 204; unclosed input gives 205.
        assertEquals("{{\"a\":1,}=204, {\"a\" 1}=204, [1,2=205, {'a':1}=204, {a:1}=204, tru=204, 1 2=204, \"abc=205}",
                codes.toString());
        json.setLenient(true);
        // Lenient parsing accepts the unquoted name and single quotes, and the value keeps its
        // quotes.
        json.parse("{a: 'x'}");
        assertEquals("'x'", json.selectPath("/json/a").getText());
    }

    @Test
    void jsonFeedReaderWritesLeafProperties() {
        Map<String, String> props = new LinkedHashMap<>();
        // Each leaf goes to props::put: __metadata and the Tags array are left out, the Date form
        // becomes an instant 1500 ms after the epoch, and the unquoted name keeps its
        // single-quoted value as written.
        new JsonFeedReader().parseFeed(props::put, "{\"__metadata\": {\"uri\": \"u\"}, \"Name\": \"Ann\", \"Born\": "
                + "\"\\/Date(1500)\\/\", \"Age\": 7, \"Tags\": [1], \"Note\": null, unquoted: 'single'}");
        assertEquals("{Name=Ann, Born=1970-01-01T00:00:01.500Z, Age=7, Note=null, unquoted='single'}", props.toString());
        ODataException e = assertThrows(ODataException.class, () -> new JsonFeedReader().parseFeed(props::put, "{\"a\": }"));
        // Malformed feed input surfaces as an ODataException from the feed parser rather than an
        // EncodingException.
        assertEquals("rsb:feed_parser", e.getSource());
    }

    @Test
    void xmlTextParserFiresDocumentEvents(@TempDir Path dir) throws Exception {
        List<String> events = new ArrayList<>();
        XmlTextParser parser = new XmlTextParser(new Listener(events), null);
        // Text has its entities decoded, while comment and CDATA arrive as their own events
        // without their markers.
        parser.parseText("<a>x &amp; y<!--c--><![CDATA[<z>]]></a>");
        assertEquals("[text x & y, comment c, cdata <z>]", events.toString());
        assertEquals("a", parser.getCacheKey());

        events.clear();
        // ReturnRawString keeps tokens as written, quotes and &amp; included; the file starts with
        // a byte order mark, which parseFile gets past.
        parser.config("ReturnRawString=true");
        Path file = dir.resolve("doc.json");
        Files.write(file, ("\uFEFF{\"k\": \"v&amp;\", \"n\": 2}").getBytes(StandardCharsets.UTF_8));
        parser.parseFile(file.toString());
        assertEquals("[text \"v&amp;\", text 2]", events.toString());

        events.clear();
        parser.config("ReturnRawString=false");
        // With streaming input, an unfinished document fires no events and sets an error message;
        // the next parseText continues it, fires both texts and clears the message.
        parser.config("SupportStreamingInput=true");
        parser.parseText("<a><b>1</b>");
        assertTrue(events.isEmpty() && parser.getErrorMessage().startsWith("Unexpected end of the document"));
        parser.parseText("<b>2</b></a>");
        assertEquals("[text 1, text 2]", events.toString());
        assertEquals("", parser.getErrorMessage());

        // Reaching the terminator ends the parse with a DerException carrying the same
        // unexpected-end message.
        parser.setTerminator("<!--end-->");
        DerException stop = assertThrows(DerException.class, () -> parser.parseText("<a><!--end-->"));
        assertTrue(stop.getMessage().startsWith("Unexpected end of the document"), stop.getMessage());
        // A mismatched end tag gives code 201 here as well.
        assertEquals(201, assertThrows(EncodingException.class, () -> new XmlTextParser(null, null).parseText("<a></b>"))
                .getCode());
    }

    @Test
    void xmlTextParserFetchesAndParsesAnAnswer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the request method, as JSON for paths ending in .json and as XML otherwise,
        // with a matching Content-Type.
        server.createContext("/", exchange -> {
            boolean json = exchange.getRequestURI().getPath().endsWith(".json");
            String method = exchange.getRequestMethod();
            byte[] body = (json ? "{\"method\": \"" + method + "\"}" : "<m>" + method + "</m>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "text/xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            List<String> events = new ArrayList<>();
            XmlTextParser parser = new XmlTextParser(new Listener(events), null);
            parser.emitTag(base + "a.xml");
            parser.emitData(base + "a.json");
            // The echoed methods show emitTag fetching with POST and emitData with PUT, and each
            // answer first fires its status through fireInstruction.
            assertEquals("[status 200 OK, text POST, status 200 OK, text PUT]", events.toString());
            parser.config("RequireJSONContentType=true");
            // With JSON content type required, an answer typed text/xml is refused with code
            // 10232.
            assertEquals(10232, assertThrows(DerException.class, () -> parser.emitText(base + "a.xml")).getCode());
        } finally {
            server.stop(0);
        }
    }

    /** Records the reader's parse events. */
    static class Recorder implements TransportListener {
        final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void onStartElement(String namespace, String localName, String qName, boolean empty) {
            events.add("start " + qName);
        }

        public void onEndElement(String namespace, String localName, String qName, boolean empty) {
            events.add("end " + qName);
        }

        public void onStartElementName(String name) {
        }

        public void onEndElementName(String name) {
        }

        public void onCharacters(String text) {
            // Whitespace between tags is skipped, so the list holds only content.
            if (text.trim().length() > 0) {
                events.add("text " + text);
            }
        }

        public void onComment(String text) {
        }

        public void onSpecialSection(String section) {
            events.add("section " + section);
        }

        public void onProcessingInstruction(String text) {
        }
    }

    /** Records XmlTextParser's document events. */
    static class Listener implements ResultListener2 {
        final List<String> events;

        Listener(List<String> events) {
            this.events = events;
        }

        public void fireText(String text) {
            events.add("text " + text);
        }

        public void fireComment(String text) {
            events.add("comment " + text);
        }

        public void fireCdata(String text) {
            events.add("cdata " + text);
        }

        public void fireError(int code, String description) {
        }

        public void fireStatus(String httpVersion, int statusCode, String description) {
        }

        public void fireWarning(int statusCode, String description) {
        }

        public void fireMessage(int statusCode, String description) {
        }

        public void fireAttribute(String name, String value) {
        }

        public void fireFlags(String location, boolean[] accept) {
        }

        public void fireNamespace(String name, String value, String expires, String domain, String path, boolean secure) {
        }

        /**
         * Status lines arrive here and are recorded as code and description.
         */
        public void fireInstruction(String httpVersion, int code, String description) {
            events.add("status " + code + " " + description);
        }

        public void fireBinary(byte[] data) {
        }
    }
}
