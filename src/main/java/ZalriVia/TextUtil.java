package ZalriVia;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;

/**
 * Text and byte helpers of the socket engine. Text is UTF-8 unless a method names another
 * charset; the "Ascii" methods map bytes and chars one to one (ISO-8859-1).
 */
class TextUtil {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Lower-case digits; TextBuffer upper-cases them for percent-encoding.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private TextUtil() {
    }

    /** UTF-8 bytes of s; null gives an empty array. */
    public static byte[] toBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(UTF8);
    }

    /** Decodes UTF-8 bytes; null gives "". */
    public static String toText(byte[] b) {
        return b == null ? "" : new String(b, UTF8);
    }

    /** Decodes len bytes from off as UTF-8. */
    public static String toTextRange(byte[] b, int off, int len) {
        return new String(b, off, len, UTF8);
    }

    /** A copy of b; null gives an empty array. */
    public static byte[] copy(byte[] b) {
        return b == null ? new byte[0] : b.clone();
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Decodes bytes with the named charset (Java or IANA name, such as "UTF8" or "ISO-8859-1").
     * An unknown name falls back to UTF-8.
     */
    public static String decode(byte[] b, String charsetName) {
        if (b == null) {
            return "";
        }
        try {
            // An unknown name throws UnsupportedEncodingException, which falls back to UTF-8
            // instead of failing.
            return new String(b, charsetName);
        } catch (UnsupportedEncodingException e) {
            return new String(b, UTF8);
        }
    }

    /** Decodes len bytes from off with the named charset, as decode does. */
    public static String decodeRange(byte[] b, int off, int len, String charsetName) {
        return decode(Arrays.copyOfRange(b, off, off + len), charsetName);
    }

    /** Hex dump of the bytes, separated by spaces ("05 01 00"); null gives "". */
    public static String describe(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(toHex(b[i]));
        }
        return sb.toString();
    }

    /** Two lower-case hex digits. */
    public static String toHex(byte b) {
        // The mask drops the sign bits that b >> 4 brings in for a negative byte: (byte) 0xAB
        // gives "ab".
        return new String(new char[] {HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    /** Base64 (RFC 4648, no line breaks). */
    public static byte[] base64Encode(byte[] b) {
        return Base64.getEncoder().encode(b == null ? new byte[0] : b);
    }

    /** Decodes base64, ignoring white space; empty input gives an empty array. */
    public static byte[] base64Decode(byte[] b) {
        // The MIME decoder skips line breaks and any other character outside the base64 alphabet;
        // bad padding throws IllegalArgumentException.
        return b == null ? new byte[0] : Base64.getMimeDecoder().decode(b);
    }

    public static byte[] fromAscii(String s) {
        // Characters above U+00FF become '?'.
        return s == null ? new byte[0] : s.getBytes(LATIN1);
    }

    public static String toAscii(byte[] b) {
        return b == null ? "" : new String(b, LATIN1);
    }

    /**
     * Two nulls are equal; null and an empty array are not.
     */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }

    /**
     * Compares two distinguished names (UTF-8 bytes), ignoring case and spaces after the commas
     * between their parts.
     */
    public static boolean namesMatch(byte[] a, byte[] b) {
        return normalizeName(toText(a)).equalsIgnoreCase(normalizeName(toText(b)));
    }

    private static String normalizeName(String name) {
        // "CN=a , O=b" becomes "CN=a,O=b"; spaces inside a part stay.
        return name.trim().replaceAll("\\s*,\\s*", ",");
    }
}
