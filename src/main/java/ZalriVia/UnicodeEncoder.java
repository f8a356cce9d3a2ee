package ZalriVia;

import java.nio.charset.Charset;

/**
 * Appends text as UTF-16LE, the encoding of Windows passwords (MS-CHAP's NT hash).
 */
class UnicodeEncoder {

    private static final Charset UTF16LE = Charset.forName("UTF-16LE");

    /**
     * Two bytes per char, low byte first, no byte-order mark.
     */
    public static void encode(String s, ByteBuilder target) {
        target.append(s.getBytes(UTF16LE));
    }
}
