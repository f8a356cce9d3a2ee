package ZalriVia;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Vector;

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
        // A range past the end of b is filled with zero bytes. An offset past the end throws.
        return Arrays.copyOfRange(b, offset, offset + length);
    }

    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** s without the given characters at either end. */
    public static String trim(String s, char[] chars) {
        String set = new String(chars);
        int start = 0;
        int end = s.length();
        // trim("--a-", {'-'}) gives "a", and a string made only of those characters gives "".
        while (start < end && set.indexOf(s.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && set.indexOf(s.charAt(end - 1)) >= 0) {
            end--;
        }
        return s.substring(start, end);
    }

    /** The client application name a WS-Trust request to a sign-in service carries (its AuthInfo HostingApp). */
    public static String getClientInfo() {
        return "Managed IDCRL";
    }

    /** Compares two names ignoring case; null matches only null. */
    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** Compares two byte arrays; null equals nothing, not even null. */
    public static boolean bytesEqual(byte[] a, byte[] b) {
        // Two nulls compare unequal.
        return a != null && b != null && Arrays.equals(a, b);
    }

    /** Reads the number at the start of s, as C's atol: an optional sign and digits; 0 when there are none. */
    public static long parseLong(String s) {
        // A null s throws NullPointerException. " -12x" gives -12, and "abc" or "-" gives 0.
        s = s.trim();
        int i = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
        long value = 0;
        for (; i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9'; i++) {
            // No overflow check: a number beyond the long range wraps around.
            value = value * 10 + (s.charAt(i) - '0');
        }
        return s.startsWith("-") ? -value : value;
    }

    /** Joins the items with the separator between them. */
    public static String joinItems(String[] items, String separator) {
        return joinRange(separator, items, 0, items.length);
    }

    /** Joins count items from index from, with the separator between them. */
    public static String joinRange(String separator, String[] items, int from, int count) {
        StringBuilder text = new StringBuilder();
        // Stops at the end of the array even when count runs past it. A count of 0 or less gives
        // "".
        for (int i = from; i < from + count && i < items.length; i++) {
            if (i > from) {
                text.append(separator);
            }
            text.append(items[i]);
        }
        return text.toString();
    }

    /** Splits s at each separator, keeping empty items: "a,,b" gives "a", "", "b"; "" gives "". */
    public static String[] split(String s, String separator) {
        return split(s, separator, false, true);
    }

    /**
     * Splits s at each separator.
     *
     * @param trim trims each item
     * @param keepEmpty keeps the items that are empty (after trimming)
     */
    public static String[] split(String s, String separator, boolean trim, boolean keepEmpty) {
        Vector items = new Vector();
        int start = 0;
        while (true) {
            int end = s.indexOf(separator, start);
            // A trailing separator yields a final empty item: "a," gives "a", "".
            String item = s.substring(start, end < 0 ? s.length() : end);
            if (trim) {
                item = item.trim();
            }
            // With keepEmpty false, an input of "" gives an empty array.
            if (keepEmpty || item.length() > 0) {
                items.addElement(item);
            }
            if (end < 0) {
                break;
            }
            start = end + separator.length();
        }
        String[] result = new String[items.size()];
        items.copyInto(result);
        return result;
    }

    /** Whether the items hold the value (compared as {@link #matches}). */
    public static boolean contains(String[] items, String value) {
        for (int i = 0; i < items.length; i++) {
            if (matches(items[i], value)) {
                return true;
            }
        }
        return false;
    }

    /** Rounds value up to a multiple of unit. */
    public static int roundUp(int value, int unit) {
        // roundUp(10, 8) = 16, and roundUp(16, 8) stays 16. A unit of 0 throws
        // ArithmeticException.
        return (value + unit - 1) / unit * unit;
    }

    /** Writes the low length bytes of value big-endian at offset. */
    public static void writeUInt(long value, byte[] b, int offset, int length) {
        // Bytes of value above the low length bytes are dropped. writeUInt(0x1234, b, 0, 3) writes
        // 00 12 34.
        for (int i = length - 1; i >= 0; i--) {
            b[offset + i] = (byte) value;
            value >>>= 8;
        }
    }

    /** Reads length bytes at offset as a big-endian unsigned number. */
    public static long readUInt(byte[] b, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            // The mask stops a byte of 0x80 or more from sign-extending. More than 8 bytes push
            // the first ones out of the long.
            value = value << 8 | (b[offset + i] & 0xFF);
        }
        return value;
    }

    /** Reads four bytes at offset as a big-endian int. */
    public static int readInt(byte[] b, int offset) {
        // The cast keeps the sign: FF FF FF FF reads as -1.
        return (int) readUInt(b, offset, 4);
    }

    /** The four big-endian bytes of value. */
    public static byte[] intToBytes(int value) {
        byte[] b = new byte[4];
        writeUInt(value, b, 0, 4);
        return b;
    }

    /** The low byteCount bytes of value as hex digits, two per byte. */
    public static String toHex(long value, int byteCount, boolean upperCase) {
        StringBuilder text = new StringBuilder();
        for (int i = byteCount - 1; i >= 0; i--) {
            int b = (int) (value >>> (i * 8)) & 0xFF;
            text.append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        // Character.forDigit gives lower-case letters; upper case comes only from this conversion.
        return upperCase ? text.toString().toUpperCase() : text.toString();
    }

    /**
     * Encodes data in a format: 6 its MD5 digest, 8 lower-case hex digits (as ASCII bytes).
     *
     * @throws DerException 202 for another format.
     */
    public static byte[] encode(int format, byte[] data) {
        if (format == 6) {
            return JceDigest.create("MD5", null).digest(data);
        } else if (format == 8) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < data.length; i++) {
                // The byte sign-extends to a long, but only its low byte is printed, so 0xFF gives
                // "ff".
                text.append(toHex(data[i], 1, false));
            }
            return stringToBytes(text.toString());
        }
        throw new DerException(202, "Unsupported encoding format: " + format + ".");
    }
}
