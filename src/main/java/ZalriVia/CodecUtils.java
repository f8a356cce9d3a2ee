package ZalriVia;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

/**
 * Conversions between text and bytes, and comparisons.
 */
class CodecUtils {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Decodes UTF-8 bytes. */
    public static String bytesToString(byte[] b) {
        return new String(b, UTF8);
    }

    /** Encodes text as UTF-8. */
    public static byte[] stringToBytes(String s) {
        return s.getBytes(UTF8);
    }

    /** Decodes Base64 text, ignoring line breaks and other characters outside the alphabet. */
    public static byte[] decodeBase64(byte[] text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** Returns length bytes of b from offset. */
    public static byte[] extract(byte[] b, int offset, int length) {
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    /** Compares two names ignoring case; null matches only null. */
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Compares two byte arrays; null equals nothing, not even null. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return a != null && b != null && Arrays.equals(a, b);
    }
}
