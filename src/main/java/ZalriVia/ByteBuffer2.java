package ZalriVia;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Growable byte buffer; its text view is UTF-8 (OpenPGP strings).
 */
class ByteBuffer2 {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The bytes held: the first {@link #size} of the array. */
    protected byte[] data = new byte[16];
    protected int size;

    /** Returns a copy of the bytes held. */
    public byte[] getBytes() {
        // A copy is returned, so callers cannot write into data.
        return Arrays.copyOf(data, size);
    }

    public int length() {
        return size;
    }

    public void clear() {
        // The array is kept; old bytes stay but lie outside size.
        size = 0;
    }

    /** Appends the first length bytes of b. */
    public void append(byte[] b, int length) {
        append(b, 0, length);
    }

    public void append(byte[] b, int offset, int length) {
        if (size + length > data.length) {
            // The array grows to at least double: from 16 it becomes 32 when 20 bytes are needed,
            // or 40 when 40 are.
            data = Arrays.copyOf(data, Math.max(data.length * 2, size + length));
        }
        System.arraycopy(b, offset, data, size, length);
        size += length;
    }

    /** Replaces the contents by the bytes of b from offset to its end. */
    public void setBytes(byte[] b, int offset) {
        clear();
        append(b, offset, b.length - offset);
    }

    /** Tells whether the contents equal the bytes of b from offset to its end. */
    public boolean equalsBytes(byte[] b, int offset) {
        // The lengths must match exactly, so extra bytes at the end of b make it unequal.
        if (b == null || b.length - offset != size) {
            return false;
        }
        for (int i = 0; i < size; i++) {
            if (data[i] != b[offset + i]) {
                return false;
            }
        }
        return true;
    }

    /** The contents decoded as UTF-8. */
    public String getString() {
        return new String(data, 0, size, UTF8);
    }
}
