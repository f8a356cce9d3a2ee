package ZalriVia;

/**
 * Byte buffer (see ByteBuffer2) under the name the certificate code uses, with helpers that search byte arrays.
 */
class ByteArrays extends ByteBuffer2 {

    /** Returns a copy of the bytes held. */
    public byte[] toArray() {
        return getBytes();
    }

    /** Tells whether length bytes of a from aOffset equal those of b from bOffset (false past either end). */
    public static boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int length) {
        // The bounds are checked first, so out-of-range offsets give false instead of an
        // exception.
        if (aOffset < 0 || bOffset < 0 || aOffset + length > a.length || bOffset + length > b.length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            if (a[aOffset + i] != b[bOffset + i]) {
                return false;
            }
        }
        return true;
    }

    /** A copy of length bytes of data from offset. */
    public static byte[] slice(byte[] data, int offset, int length) {
        // Arrays.copyOfRange fills with zeros past the end of data and throws if offset is beyond
        // it.
        return java.util.Arrays.copyOfRange(data, offset, offset + length);
    }

    /** Returns the index of the first occurrence of pattern in data, or -1. */
    public static int indexOf(byte[] data, byte[] pattern) {
        // An empty pattern matches at index 0.
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (regionMatches(data, i, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }
}
