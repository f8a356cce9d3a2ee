package ZalriVia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Vector;

/**
 * Builds a multipart body from its parts (MimePartHeader; FormVar and FileVar for a form): the
 * boundary line before each part, the part, and the closing boundary line. Mode 5 starts a new
 * body (no parts, a new boundary); mode 3 writes the parts to the output file. While Enabled, the
 * file starts with the entity's own header (Content-Type multipart/form-data with the boundary).
 * Limit caps the size of what is written, in bytes (-1 for none). Header lines longer than 76
 * characters are folded unless DontFoldHeaders is set.
 */
class FormHelper {

    private static final SecureRandom random = new SecureRandom();

    private final Vector parts = new Vector();

    private String boundary = newBoundary();

    private String output = "";

    private boolean enabled = true;

    private long limit = -1;

    private boolean foldHeaders = true;

    /** Size of the write buffer of mode 3. */
    private int bufferSize = 8192;

    /** What {@link #buildInMemory()} built. */
    private byte[] built = new byte[0];

    public FormHelper(Object owner, Object context) {
    }

    public void setEnabled(boolean value) {
        enabled = value;
    }

    public void setLimit(int value) {
        limit = value;
    }

    public Vector getParts() {
        return parts;
    }

    public String getBoundary() {
        return boundary;
    }

    /** The file mode 3 writes to. */
    public void setOutput(String value) {
        output = TextUtil.nullToEmpty(value);
    }

    /** DontFoldHeaders; other settings read as "". */
    public String config(ConfigProperty prp) throws DerException {
        if (prp.matches("DontFoldHeaders")) {
            if (prp.isGet()) {
                return "" + !foldHeaders;
            }
            foldHeaders = !prp.getBoolean();
        }
        return "";
    }

    /**
     * 5 starts a new body; 3 writes the parts to the output file.
     *
     * @throws DerException 202 for another mode, 305 when the file cannot be written, 306 when the
     *     body passes the limit
     */
    public void setMode(int mode) throws DerException {
        if (mode == 5) {
            parts.removeAllElements();
            boundary = newBoundary();
        } else if (mode == 3) {
            try {
                OutputStream out = new BufferedOutputStream(new FileOutputStream(output), bufferSize);
                try {
                    write(limit < 0 ? out : new FilterOutputStream(out) {
                        private long count = 0;

                        @Override
                        public void write(int b) throws IOException {
                            if (++count > limit) {
                                throw new DerException(306, "The body is larger than the limit of " + limit + " bytes.");
                            }
                            out.write(b);
                        }

                        @Override
                        public void write(byte[] b, int off, int len) throws IOException {
                            count += len;
                            if (count > limit) {
                                throw new DerException(306, "The body is larger than the limit of " + limit + " bytes.");
                            }
                            out.write(b, off, len);
                        }
                    });
                } finally {
                    out.close();
                }
            } catch (IOException e) {
                throw new DerException(e, 305, "Cannot write file \"" + output + "\": " + DerException.describe(e));
            }
        } else {
            throw new DerException(202, "Invalid mode: " + mode + ".");
        }
    }

    private void write(OutputStream out) throws IOException {
        if (enabled) {
            out.write(TextUtil.toBytes("Content-Type: multipart/form-data; boundary=\"" + boundary + "\"\r\n\r\n"));
        }
        for (int i = 0; i < parts.size(); i++) {
            out.write(TextUtil.toBytes("--" + boundary + "\r\n"));
            Object part = parts.elementAt(i);
            if (part instanceof FormVar) {
                ((FormVar) part).writeTo(out, foldHeaders);
            } else {
                ((MimePartHeader) part).writeTo(out);
            }
            out.write(crlf());
        }
        out.write(TextUtil.toBytes("--" + boundary + "--\r\n"));
    }

    private static byte[] crlf() {
        return new byte[] {'\r', '\n'};
    }

    private static String newBoundary() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        StringBuffer sb = new StringBuffer("----FormBoundary");
        for (int i = 0; i < b.length; i++) {
            sb.append(TextUtil.toHex(b[i]));
        }
        return sb.toString();
    }

    public void setBufferSize(int size) {
        bufferSize = size;
    }

    /** Keeps the first n parts and drops the others. */
    public void begin(int n) {
        parts.setSize(Math.min(n, parts.size()));
    }

    /** The header lines of a message whose body is these parts, each ending in CRLF. */
    public String getText() {
        return "MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"" + boundary + "\"\r\n";
    }

    /**
     * Like {@link #setMode(int)}, but never writes the entity's own header, which a message carries
     * in its header ({@link #getText()}).
     */
    public void buildToOutput(int mode) throws DerException {
        boolean header = enabled;
        enabled = false;
        try {
            setMode(mode);
        } finally {
            enabled = header;
        }
    }

    /** Builds the parts, without the entity's header, in memory for {@link #getBytes()}. */
    public void buildInMemory() throws DerException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean header = enabled;
        enabled = false;
        try {
            write(out);
        } catch (IOException e) {
            throw new DerException(e);
        } finally {
            enabled = header;
        }
        built = out.toByteArray();
    }

    public byte[] getBytes() {
        return built;
    }

    /** The content of part i, not encoded. */
    public byte[] getPartData(int i) throws DerException {
        return ((MimePartHeader) parts.elementAt(i)).getContent();
    }

    public void setPartEncoding(int i, int encoding) {
        ((MimePartHeader) parts.elementAt(i)).setEncoding(encoding);
    }

    public void setPartParameters(int i, String parameters) {
        ((MimePartHeader) parts.elementAt(i)).setParameters(parameters);
    }

    public void setPartContentType(int i, String type) {
        ((MimePartHeader) parts.elementAt(i)).setContentType(type);
    }

    public void setPartContent(int i, byte[] content) {
        ((MimePartHeader) parts.elementAt(i)).setContent(content);
    }

    /** Drops the parts. */
    public void dispose() {
        parts.removeAllElements();
    }
}
