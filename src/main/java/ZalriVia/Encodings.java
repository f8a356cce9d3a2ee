package ZalriVia;

import java.nio.charset.Charset;

/**
 * Text encoding by Java charset name.
 */
class Encodings {

    /** Encodes value in the named charset; null when the charset is unknown or the value is null. */
    public static byte[] getBytes(String value, String encoding) {
        if (value == null || encoding == null) {
            return null;
        }
        try {
            // String.getBytes(Charset) replaces unmappable characters instead of failing, so only
            // a bad name gives null.
            return value.getBytes(Charset.forName(encoding));
        } catch (IllegalArgumentException e) {
            // Unknown or illegal charset name.
            return null;
        }
    }
}
