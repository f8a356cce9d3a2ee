package ZalriVia;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable bytes of the ByteBuffer2 family whose text views are Latin-1: one char per byte, so bytes turned into a
 * String and back come out unchanged (RadiusClient builds its packets through both views). {@link #byteAt(int)}
 * reads 0 past the end.
 */
class ByteBuilder extends ByteBuffer2 {

    /**
     * Latin-1 maps each char 0 to 255 to one byte and back; getBytes writes '?' for higher chars.
     */
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /** Replaces the contents by the chars of s, one byte each. */
    public void set(String s) {
        clear();
        append(s);
    }

    /** Replaces the contents by the first length chars of s. */
    public void set(String s, int length) {
        clear();
        // length counts chars of s, equal to bytes in Latin-1; a length beyond s throws.
        append(s.getBytes(LATIN1), length);
    }

    public void set(byte[] b) {
        set(b, b.length);
    }

    /** Replaces the contents by the first length bytes of b. */
    public void set(byte[] b, int length) {
        clear();
        append(b, length);
    }

    /** Replaces the contents by those of other. */
    public void copyFrom(ByteBuilder other) {
        set(other.data, other.size);
    }

    /** Keeps the first length bytes. */
    public void truncate(int length) {
        // This never grows the contents: a length at or above size changes nothing.
        if (length < size) {
            size = length;
        }
    }

    /** Keeps the bytes from index from up to, not including, index to. */
    public void crop(int from, int to) {
        // System.arraycopy handles the overlapping copy as if through a temporary array.
        System.arraycopy(data, from, data, 0, to - from);
        size = to - from;
    }

    public void setByte(int index, byte b) {
        // size is unchanged; a byte written at or past size is not part of the contents.
        data[index] = b;
    }

    public void append(byte b) {
        append(new byte[] {b}, 0, 1);
    }

    /** Appends the char as one byte. */
    public void append(char c) {
        // The cast keeps only the low byte of chars above 255, unlike append(String), which writes
        // '?'.
        append((byte) c);
    }

    /** Appends the chars of s, one byte each. */
    public void append(String s) {
        byte[] b = s.getBytes(LATIN1);
        append(b, b.length);
    }

    public void append(byte[] b) {
        append(b, b.length);
    }

    /** Appends count copies of b. */
    public void appendFill(int count, byte b) {
        byte[] fill = new byte[count];
        Arrays.fill(fill, b);
        append(fill, count);
    }

    /** The byte at index, or 0 past the end. */
    public byte byteAt(int index) {
        // Only reads past the end give 0; a negative index still throws.
        return index < size ? data[index] : 0;
    }

    /** A copy of the bytes from offset to the end. */
    public byte[] bytesFrom(int offset) {
        return Arrays.copyOfRange(data, offset, size);
    }

    /** The contents as Latin-1 text. */
    @Override
    public String getString() {
        return new String(data, 0, size, LATIN1);
    }

    /** The bytes from offset to the end as Latin-1 text. */
    public String substring(int offset) {
        return new String(data, offset, size - offset, LATIN1);
    }

    /** The index of the first occurrence of the chars of s, or -1. */
    public int indexOf(String s) {
        return indexOf(s, 0);
    }

    /** The index of the first occurrence of the chars of s at or after from, or -1. */
    public int indexOf(String s, int from) {
        // The search runs on the Latin-1 text, so a char index equals a byte index.
        return getString().indexOf(s, from);
    }

    /** Tells whether the contents are exactly the first length bytes of b. */
    public boolean isPrefixOf(byte[] b, int length) {
        // The size is compared first, so a longer or shorter content never matches.
        return size == length && ByteArrays.regionMatches(data, 0, b, 0, length);
    }
}
