package ZalriVia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A field of a multipart/form-data body: its name and its value (sent as UTF-8). It writes itself
 * as a form-data part: Content-Disposition with the name (and the file name, when it has one),
 * Content-Type and Content-Transfer-Encoding when they are set, a blank line, then the content in
 * its encoding (MimePartHeader's codes: 0 7bit, 1 quoted-printable, 2 base64, 3 8bit, 4 binary).
 */
public class FormVar extends MimePartHeader {

    /**
     * Indexed by MimePartHeader's encoding codes: setTransferEncoding stores the matching index,
     * so this order must stay 7bit, quoted-printable, base64, 8bit, binary.
     */
    private static final String[] ENCODINGS = {"7bit", "quoted-printable", "base64", "8bit", "binary"};

    protected String name = "";

    private String value = "";

    /** Content-Transfer-Encoding header of the part; "" sends none. */
    private String transferEncoding = "";

    public FormVar() {
    }

    public FormVar(String name, String value) {
        this.name = TextUtil.nullToEmpty(name);
        setValue(value);
    }

    public String getValue() {
        return value;
    }

    public void setValue(String v) {
        value = TextUtil.nullToEmpty(v);
        // content holds the value's bytes and is what writeContent sends, so value and content are
        // always set together here.
        content = TextUtil.toBytes(value);
    }

    public boolean hasFileName() {
        return fileName.length() > 0;
    }

    /** Sets the Content-Transfer-Encoding header; a known encoding's name also encodes the content so. */
    public void setTransferEncoding(String v) {
        transferEncoding = TextUtil.nullToEmpty(v);
        // Matching ignores case. An unknown name is still sent as the header but leaves encoding
        // as it was.
        for (int i = 0; i < ENCODINGS.length; i++) {
            if (ENCODINGS[i].equalsIgnoreCase(transferEncoding)) {
                encoding = i;
            }
        }
    }

    /** Writes the part; with fold, header lines longer than 76 characters are folded. */
    void writeTo(OutputStream out, boolean fold) throws IOException {
        String disposition = "Content-Disposition: form-data; name=\"" + name + "\"";
        if (fileName.length() > 0) {
            // Only the last path element is sent, e.g. "dir/a.txt" goes as "a.txt".
            disposition += "; filename=\"" + new java.io.File(fileName).getName() + "\"";
        }
        // Only the Content-Disposition line is folded; Content-Type goes as is.
        StringBuffer h = new StringBuffer(fold ? fold(disposition) : disposition).append("\r\n");
        if (contentType.length() > 0) {
            h.append("Content-Type: ").append(contentType);
            h.append(parameters.length() > 0 ? "; " + parameters : "").append("\r\n");
        }
        if (transferEncoding.length() > 0) {
            h.append("Content-Transfer-Encoding: ").append(transferEncoding).append("\r\n");
        }
        h.append("\r\n");
        out.write(TextUtil.toBytes(h.toString()));
        writeContent(out);
    }

    /** Folds a header line at its "; " separators so that lines stay within 76 characters. */
    static String fold(String line) {
        String[] pieces = line.split("; ");
        StringBuffer sb = new StringBuffer(pieces[0]);
        int column = pieces[0].length();
        for (int i = 1; i < pieces.length; i++) {
            // 2 counts the "; ". A folded line starts with a space, hence column 1 plus the piece.
            // E.g. column 70 and a 10-character piece give 82, so it folds. A single piece over 76
            // is never split.
            if (column + 2 + pieces[i].length() > 76) {
                sb.append(";\r\n ").append(pieces[i]);
                column = 1 + pieces[i].length();
            } else {
                sb.append("; ").append(pieces[i]);
                column += 2 + pieces[i].length();
            }
        }
        return sb.toString();
    }
}
