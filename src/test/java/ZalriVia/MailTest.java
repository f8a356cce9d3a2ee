/*
 * Sends mail with EmailMessage to an in-process GreenMail SMTP server and checks what the server
 * stored. The server starts once for the whole class on a free port, with an SMTP manager that
 * rejects any recipient at refused.test with a 550 reply. Mail from all tests piles up in one
 * shared store, so lookups go by recipient, newest first. Each test gets a fresh EmailMessage
 * pointed at that port and an Events recorder for protocol lines and attachment progress. The
 * tests cover a multipart body with attachments, a plain body, and a refused recipient that stops
 * the send.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.Managers;
import com.icegreen.greenmail.mail.MailAddress;
import com.icegreen.greenmail.smtp.SmtpManager;
import com.icegreen.greenmail.smtp.SmtpServer;
import com.icegreen.greenmail.smtp.SmtpState;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

/**
 * EmailMessage sends MIME mail to GreenMail's SMTP server on 127.0.0.1, which refuses the
 * recipients of the domain refused.test.
 */
class MailTest {

    /**
     * Shared with the anonymous server setup, so received reads the same store the SMTP server
     * writes to.
     */
    static Managers managers;

    static SmtpServer smtp;

    @TempDir
    Path dir;

    final Events events = new Events();

    EmailMessage message;

    /** Records the events a message raises. */
    static class Events implements MessageHandler {
        /**
         * CopyOnWriteArrayList lets events be appended from any thread while the test reads the
         * list.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        /**
         * Status and attachment-text events are ignored; only the kinds the tests assert on are
         * recorded.
         */
        public void fireStatus(String event, int code, String description) {
        }

        public void fireAttachmentText(int code, String text) {
        }

        public void fireAttachmentBegin(int direction) {
            lines.add("begin " + direction);
        }

        public void fireBinaryData(int direction, long bytesTransferred, int percentDone) {
            // Only the percentage is kept, so the test can look for the final 100 without knowing
            // byte counts.
            lines.add("sent " + percentDone);
        }

        public void fireAttachmentEnd(int direction) {
            lines.add("end " + direction);
        }

        /**
         * Protocol lines are logged with their direction, for example 0 DATA and 0 QUIT in the
         * first test.
         */
        public void fireMessage(int direction, String line) {
            lines.add(direction + " " + line);
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        managers = new Managers() {
            // Built from the base class's host and user managers, so mail it accepts lands in the
            // store that received reads.
            final SmtpManager refusing = new SmtpManager(getImapHostManager(), getUserManager()) {
                @Override
                public String checkRecipient(SmtpState state, MailAddress address) {
                    // Returning null accepts the recipient; a string is sent back as the SMTP
                    // error reply.
                    return address.getHost().equals("refused.test") ? "550 5.1.1 No such user here" : null;
                }
            };

            @Override
            public SmtpManager getSmtpManager() {
                return refusing;
            }
        };
        // Port 0 lets the system pick a free port; newMessage reads the actual one from
        // smtp.getPort.
        smtp = new SmtpServer(new ServerSetup(0, "127.0.0.1", "smtp"), managers);
        smtp.startService();
        // Waits up to 10000 ms so no test connects before the server listens.
        assertTrue(smtp.waitTillRunning(10000));
    }

    @AfterAll
    static void stopServer() {
        smtp.stopService();
    }

    @BeforeEach
    void newMessage() {
        // A new message for each test keeps recipients and attachments from carrying over.
        message = new EmailMessage(events, null);
        message.setMailServer("127.0.0.1");
        message.setMailPort(smtp.getPort());
        message.setFrom("Sender <sender@example.test>");
        message.setSubject("Figures");
    }

    static List<MimeMessage> received() {
        // Every stored message in all mailboxes, including mail sent by earlier tests.
        return managers.getImapHostManager().getAllMessages().stream().map(m -> m.getMimeMessage()).toList();
    }

    static MimeMessage lastTo(String address) throws Exception {
        List<MimeMessage> all = received();
        // Scanning from the end returns the newest match, since earlier tests may have mailed the
        // same address; getHeader joins several To headers with commas, and contains is a
        // substring match.
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).getHeader("To", ",").contains(address)) {
                return all.get(i);
            }
        }
        throw new AssertionError("nothing for " + address);
    }

    static byte[] bytesOf(BodyPart part) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        part.getInputStream().transferTo(out);
        return out.toByteArray();
    }

    @Test
    void textAndAttachmentsArriveIntactAsMime() throws Exception {
        // 70000 bytes whose values vary with position; because 31 is odd, the first 256 bytes
        // alone already take every byte value, so any value lost or changed in transfer shows up.
        byte[] binary = new byte[70000];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) (i * 31 + i / 256);
        }
        Path data = dir.resolve("data.bin");
        Files.write(data, binary);
        Path table = dir.resolve("table.csv");
        // The line .1 starts with a dot after a CRLF, which SMTP transfer must double on sending
        // and undo on receipt.
        Files.writeString(table, "a,b\r\n.1,2\r\n");
        // The body has a line starting with a dot, a non-ASCII euro sign and a line of over 90
        // characters, and it must come back unchanged.
        String text = "Dear reader,\r\n.a line with a leading dot\r\nprix: 12 € = " + "x".repeat(90) + "\r\n";

        message.setSendTo("one@example.test, Two <two@example.test>");
        message.setBodyText(text);
        message.addFile(data.toString());
        message.addFile(table.toString());
        // Index 1 is the second file added, table.csv, which arrives as part 2 after the text
        // part.
        message.config("AttachmentType[1]=text/csv");
        // prepare does the sending: the assertions below read the server's store as soon as it
        // returns.
        message.prepare();

        // Each recipient gets its own stored copy, and both are checked part by part.
        for (String to : new String[] {"one@example.test", "two@example.test"}) {
            MimeMessage got = lastTo(to);
            assertEquals("Figures", got.getSubject());
            Multipart parts = (Multipart) got.getContent();
            assertEquals(3, parts.getCount());
            assertEquals(text, parts.getBodyPart(0).getContent());
            assertEquals("data.bin", parts.getBodyPart(1).getFileName());
            assertArrayEquals(binary, bytesOf(parts.getBodyPart(1)));
            assertTrue(parts.getBodyPart(2).getContentType().startsWith("text/csv"));
            assertArrayEquals(Files.readAllBytes(table), bytesOf(parts.getBodyPart(2)));
        }
        // containsAll checks that these events occurred, not their order.
        assertTrue(events.lines.containsAll(List.of("0 DATA", "begin 0", "sent 100", "end 0", "0 QUIT")));
        assertTrue(message.isIdle());
    }

    @Test
    void withoutAttachmentsTheTextIsTheWholeBody() throws Exception {
        message.setSendTo("plain@example.test");
        message.setBodyText("Just a line.");
        message.prepare();

        // With no attachments the content is a plain String rather than a Multipart.
        assertEquals("Just a line.", lastTo("plain@example.test").getContent());
    }

    @Test
    void aRefusedRecipientIsReportedAndNothingIsSent() throws Exception {
        message.setSendTo("fine@example.test, nobody@refused.test");
        message.setBodyText("Not delivered.");
        // The count is taken first because the store already holds mail from other tests.
        int before = received().size();

        DerException e = assertThrows(DerException.class, message::prepare);
        // The code is the server's reply code, and the message names the refused address.
        assertEquals(550, e.getCode());
        assertTrue(e.getMessage().contains("nobody@refused.test"), e.getMessage());
        // Nothing new is stored and DATA was never sent, so one refused recipient stops the send
        // before any content goes out.
        assertEquals(before, received().size());
        assertFalse(events.lines.contains("0 DATA"));

        message.setSendTo("");
        // An empty recipient list fails with its own code, 172.
        assertEquals(172, assertThrows(DerException.class, message::prepare).getCode());
    }
}
