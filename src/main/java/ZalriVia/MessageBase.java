package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Base of the mail components: an SMTP client (RFC 5321) on {@link Connection}, so the
 * connection's firewall and TLS settings apply. {@link #submit} with 3 sends the message: the
 * header lines of {@link #getBody()}, a blank line, the body text, then the bytes of the attached
 * file, to every recipient in SendTo.
 * <p>
 * A reply the client does not expect fails the send with the reply's code (550 for a refused
 * recipient) and the reply as message.
 */
abstract class MessageBase extends Connection {

    /** Makes the temporary files of an encoded message. */
    protected SocketCreator tempFiles = new SocketHelper();

    /** Transfer progress by direction: 0 to the server, 1 from it. */
    protected TransferCounter[] buffers = {new TransferCounter(), new TransferCounter()};

    private String mailServer = "";

    private int mailPort = 25;

    private String from = "";

    private String sendTo = "";

    private String subject = "";

    private String bodyText = "";

    private String attachedFile = "";

    private boolean sending = false;

    /** The reply last read, all its lines. */
    private String lastReply = "";

    /** While writing DATA: whether the next byte starts a line (a '.' there is doubled). */
    private boolean atLineStart;

    protected MessageBase(Object parent, Object classReference) {
        super(null, classReference);
        setSingleLineMode(true);
    }

    public void setMailServer(String value) {
        mailServer = value;
    }

    public void setMailPort(int value) {
        mailPort = value;
    }

    /** The sender, "address" or "Name &lt;address&gt;". */
    public void setFrom(String value) {
        from = value;
    }

    /** The recipients, separated by commas. */
    public void setSendTo(String value) {
        sendTo = value;
    }

    public void setSubject(String value) {
        subject = value;
    }

    /** The message text sent after the header lines. */
    public void setBodyText(String value) throws DerException {
        bodyText = value;
    }

    /** The message text. */
    public String getEncodedBody() {
        return bodyText;
    }

    /**
     * The message's header lines, each ending in CRLF: Date, From, To and Subject. A subclass
     * appends its own (the MIME headers).
     */
    public String getBody() {
        String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date());
        return "Date: " + date + "\r\nFrom: " + from + "\r\nTo: " + sendTo + "\r\nSubject: " + subject + "\r\n";
    }

    /** A file whose bytes are sent after the body text; "" for none. */
    public void setAttachedFile(String value) {
        attachedFile = value == null ? "" : value;
    }

    protected void clearAttachments() {
        attachedFile = "";
    }

    /** Sends the message. */
    public void prepare() throws DerException {
        checkReady();
        submit(3);
    }

    /** Stops a send in progress. */
    public void cancel() throws DerException {
        abort();
    }

    public boolean isIdle() {
        return !sending;
    }

    /** Drops the connection to the server, which ends a send in progress. */
    public void abort() throws DerException {
        if (!isDisconnected()) {
            disconnect();
        }
    }

    /** @throws DerException 171 without a MailServer, 172 without a recipient. */
    protected void checkReady() throws DerException {
        if (mailServer.length() == 0) {
            throw new DerException(171, "MailServer is not set.");
        }
        if (sendTo.trim().length() == 0) {
            throw new DerException(172, "SendTo is empty: no recipient.");
        }
    }

    /** Runs an action: 3 sends the message. */
    protected void submit(int action) throws DerException {
        // Any other action does nothing.
        if (action == 3) {
            sending = true;
            try {
                connect(mailServer, mailPort);
                try {
                    transmit();
                } finally {
                    // Closed even after a failed exchange, so the next send opens a new
                    // connection.
                    if (!isDisconnected()) {
                        disconnect();
                    }
                }
            } finally {
                // Cleared on every outcome, so isIdle turns true again after a failure.
                sending = false;
            }
        }
    }

    private void transmit() throws DerException {
        expect(reply(), 220);
        // The local address in brackets is an address literal. Without one, "localhost" is sent.
        String host = getLocalHost().length() > 0 ? "[" + getLocalHost() + "]" : "localhost";
        // A server that refuses EHLO gets HELO, and only HELO must answer 250.
        if (command("EHLO " + host) != 250) {
            expect(command("HELO " + host), 250);
        }
        expect(command("MAIL FROM:<" + address(from) + ">"), 250);
        String[] to = sendTo.split(",");
        for (int i = 0; i < to.length; i++) {
            // Blank entries, as from "a,,b" or a trailing comma, are skipped.
            if (to[i].trim().length() > 0) {
                int code = command("RCPT TO:<" + address(to[i]) + ">");
                // 251 means the server forwards the mail. Any other code stops the whole send at
                // that recipient.
                if (code != 250 && code != 251) {
                    throw new DerException(code, "Recipient " + address(to[i]) + " refused: " + lastReply);
                }
            }
        }
        expect(command("DATA"), 354);
        sendData();
        expect(reply(), 250);
        // The reply is not checked, because the 250 before it already accepted the message.
        command("QUIT");
    }

    /** Sends a command line and reads the reply; returns the reply code. */
    private int command(String line) throws DerException {
        onMessage(0, line);
        sendLine(line);
        return reply();
    }

    /** Reads a reply, one line or several ("250-..." up to "250 ..."); returns its code. */
    private int reply() throws DerException {
        StringBuilder all = new StringBuilder();
        String line;
        do {
            line = receive();
            onMessage(1, line);
            all.append(all.length() > 0 ? "\r\n" : "").append(line);
        } while (line.length() > 3 && line.charAt(3) == '-');
        lastReply = all.toString();
        try {
            // The code comes from the last line. A line shorter than three characters, or not
            // numeric, gives 173.
            return Integer.parseInt(line.substring(0, 3));
        } catch (RuntimeException e) {
            throw new DerException(173, "Not an SMTP reply: " + line);
        }
    }

    private void expect(int code, int wanted) throws DerException {
        if (code != wanted) {
            throw new DerException(code, lastReply);
        }
    }

    /** The address in "Name &lt;address&gt;", or the whole text trimmed. */
    private static String address(String s) {
        int lt = s.indexOf('<');
        // '>' is sought after '<': "Name <user@host>" gives "user@host". Text without that pair is
        // returned trimmed.
        int gt = s.indexOf('>', lt + 1);
        return (lt >= 0 && gt > lt ? s.substring(lt + 1, gt) : s).trim();
    }

    /** Sends the message data, dot-stuffed (RFC 5321 §4.5.2), and its final ".". */
    private void sendData() throws DerException {
        byte[] head = charset.toBytes(getBody() + "\r\n" + bodyText);
        File file = attachedFile.length() > 0 ? new File(attachedFile) : null;
        // Counts the bytes before dot-stuffing; doubled dots are not included.
        buffers[0].expectedSize = head.length + (file != null ? file.length() : 0);
        long sent = 0;
        // The data starts a line, so a leading '.' is doubled too.
        atLineStart = true;
        onAttachmentBegin(0);
        sent = sendStuffed(head, head.length, sent);
        if (file != null) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                byte[] block = new byte[8192];
                int n;
                while ((n = in.read(block)) > 0) {
                    sent = sendStuffed(block, n, sent);
                }
            } catch (IOException e) {
                throw new DerException(e, 304, "Could not read \"" + attachedFile + "\": " + DerException.describe(e));
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ignore) {
                    // nothing more to read
                }
            }
        }
        // The final "." must stand on its own line, so CRLF goes first unless the data already
        // ended a line.
        send(charset.toBytes(atLineStart ? ".\r\n" : "\r\n.\r\n"));
        onAttachmentEnd(0);
    }

    private long sendStuffed(byte[] b, int n, long sent) throws DerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(n + 16);
        for (int i = 0; i < n; i++) {
            // The state carries across blocks, so a '.' after a '\n' that ended the last block is
            // still doubled. "a\n.b" is sent as "a\n..b".
            if (atLineStart && b[i] == '.') {
                out.write('.');
            }
            out.write(b[i]);
            atLineStart = b[i] == '\n';
        }
        send(out.toByteArray());
        // Progress counts unstuffed bytes. b may be longer than n, and only its first n bytes were
        // sent.
        onBinaryData(0, sent + n, b);
        return sent + n;
    }

    @Override
    public void fireConnectionStatus(String event, int code, String description, String source) {
        onStatus(event, code, description, source);
    }

    /** Errors reported without stopping the component go to {@link #onAttachmentText}. */
    @Override
    public void fireError(int code, String description) {
        // Such errors are lost unless a subclass overrides onAttachmentText.
        onAttachmentText(code, description);
    }

    // Events, passed on by the subclass to its handler.

    public void onStatus(String event, int code, String description, String source) {
    }

    public void onAttachmentText(int code, String text) {
    }

    public void onAttachmentBegin(int direction) {
    }

    public void onBinaryData(int direction, long bytesTransferred, byte[] data) {
    }

    public void onAttachmentEnd(int direction) {
    }

    /**
     * direction 0 is a line sent and 1 a line received.
     */
    public void onMessage(int direction, String line) {
    }
}
