package ZalriVia;

import java.nio.charset.Charset;

/**
 * The charset a component encodes and decodes its text with.
 */
class TextEncoder {

    private final Charset charset;

    /** @throws DerException 202 when the JDK does not know the charset. */
    TextEncoder(String name) {
        try {
            // An unsupported name, an illegal name or null all throw RuntimeExceptions and become
            // DerException 202.
            charset = Charset.forName(name);
        } catch (RuntimeException e) {
            throw new DerException(e, 202, "Unknown charset: " + name + ".");
        }
    }

    /** The charset's canonical Java name, such as "UTF-8". */
    public String getName() {
        return charset.name();
    }

    public byte[] toBytes(String s) {
        // Characters the charset cannot map become its replacement bytes; no exception is thrown.
        return s.getBytes(charset);
    }

    public String decode(byte[] b) {
        return decode(b, 0, b.length);
    }

    /** Decodes len bytes of b from off. */
    public String decode(byte[] b, int off, int len) {
        return new String(b, off, len, charset);
    }
}
