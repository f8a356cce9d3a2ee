package ZalriVia;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;

/**
 * One part of a MIME message: content type and its parameters, transfer encoding, file name and
 * content. {@link #writeTo} writes the part's header lines, a blank line and the encoded content
 * (no line break after it: that belongs to the boundary line that follows).
 * Transfer encodings: 0 7bit, 1 quoted-printable, 2 base64, 3 8bit, 4 binary.
 */
class MimePartHeader {

    private static final String[] ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary"};

    protected String contentType = "";

    /** Content-Type parameters after the type, such as charset="UTF-8". */
    protected String parameters = "";

    protected int encoding = 0;

    /** Name of an attached file; when set, the part is an attachment. */
    protected String fileName = "";

    protected byte[] content = new byte[0];

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = value;
    }

    public int getEncoding() {
        return encoding;
    }

    public void setEncoding(int value) {
        encoding = value;
    }

    public void setParameters(String value) {
        parameters = value;
    }

    public void setFileName(String value) {
        fileName = value;
    }

    public void setContent(byte[] value) {
        content = value;
    }

    /** The content, not encoded. */
    public byte[] getContent() throws DerException {
        return content;
    }

    public void writeTo(OutputStream out) throws IOException {
        StringBuilder h = new StringBuilder("Content-Type: ");
        h.append(contentType.length() > 0 ? contentType : "application/octet-stream");
        if (parameters.length() > 0) {
            h.append("; ").append(parameters);
        }
        if (fileName.length() > 0) {
            h.append("; name=\"").append(fileName).append('"');
        }
        // An encoding outside 0..4 throws ArrayIndexOutOfBoundsException here.
        h.append("\r\nContent-Transfer-Encoding: ").append(ENCODINGS[encoding]).append("\r\n");
        if (fileName.length() > 0) {
            h.append("Content-Disposition: attachment; filename=\"").append(fileName).append("\"\r\n");
        }
        h.append("\r\n");
        // US-ASCII: any other character in a file name or parameter is written as '?'.
        out.write(h.toString().getBytes("US-ASCII"));
        writeContent(out);
    }

    /** Writes the content in the part's transfer encoding (base64, quoted-printable or as it is). */
    protected void writeContent(OutputStream out) throws IOException {
        byte[] data = getContent();
        if (encoding == 2) {
            // The MIME encoder breaks lines at 76 characters with CRLF and adds no break after the
            // last line.
            out.write(Base64.getMimeEncoder().encode(data));
        } else if (encoding == 1) {
            writeQuotedPrintable(data, out);
        } else {
            // 7bit, 8bit and binary content is written unchanged.
            out.write(data);
        }
    }

    /**
     * Quoted-printable (RFC 2045 §6.7): CRLF line breaks stay, other bytes outside printable ASCII,
     * '=' and white space before a line break become =XX, and lines are broken at 76 characters
     * with a soft break ("=").
     */
    static void writeQuotedPrintable(byte[] data, OutputStream out) throws IOException {
        int column = 0;
        for (int i = 0; i < data.length; i++) {
            // Unsigned, so bytes 128..255 become =80..=FF.
            int b = data[i] & 0xff;
            // Only a CRLF pair is a hard break; a lone CR or LF is written as =0D or =0A.
            if (b == '\r' && i + 1 < data.length && data[i + 1] == '\n') {
                out.write("\r\n".getBytes("US-ASCII"));
                column = 0;
                i++;
                continue;
            }
            // A space or tab is encoded when it ends the data or comes right before CRLF, so no
            // line ends in white space.
            boolean beforeBreak = i + 1 == data.length
                || (data[i + 1] == '\r' && i + 2 < data.length && data[i + 2] == '\n');
            String s = (b >= 33 && b <= 126 && b != '=') || ((b == ' ' || b == '\t') && !beforeBreak)
                ? String.valueOf((char) b) : String.format("=%02X", b);
            // 75 leaves room for the soft break's '=', keeping each line within 76; an =XX triple
            // is never split.
            if (column + s.length() > 75) {
                out.write("=\r\n".getBytes("US-ASCII"));
                column = 0;
            }
            out.write(s.getBytes("US-ASCII"));
            column += s.length();
        }
    }
}
