package ZalriVia;

/**
 * Name and number helpers of the OData readers, and the text of zip entry names.
 */
class NameMatcher {

    private NameMatcher() {
    }

    /** True when the two names are the same, ignoring case. */
    public static boolean matches(String a, String b) {
        // False when a is null, and also when b is null.
        return a != null && a.equalsIgnoreCase(b);
    }

    /** @throws NumberFormatException when s, trimmed, is not a whole number */
    public static long parseLong(String s) {
        // White space around the number is allowed; a null s throws NullPointerException.
        return Long.parseLong(s.trim());
    }

    /** A zip entry name or comment from its bytes: UTF-8 unless a charset is named. */
    public static String decodeDefault(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    public static String decode(byte[] bytes, String charset) throws java.io.UnsupportedEncodingException {
        return new String(bytes, charset);
    }

    public static byte[] encodeDefault(String text) {
        return text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static byte[] encode(String text, String charset) throws ZipException {
        try {
            return text.getBytes(charset);
        } catch (java.io.UnsupportedEncodingException e) {
            // An unknown charset becomes ZipException code 199.
            throw new ZipException(199, "Unknown charset " + charset + ".");
        }
    }
}
