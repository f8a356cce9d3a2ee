package ZalriVia;

import java.nio.charset.Charset;

/**
 * A growable byte buffer that also reads its content as text, in its charset (UTF-8 unless set).
 */
class PacketBuffer {

    /**
     * Starts at 256 bytes; ensure at least doubles the capacity when more room is needed.
     */
    private byte[] data = new byte[256];

    private int count = 0;

    private Charset charset = Charset.forName("UTF-8");

    public PacketBuffer() {
    }

    public void clear() {
        // Capacity is kept; the old bytes stay in the array but are no longer read.
        count = 0;
    }

    public int length() {
        return count;
    }

    public byte byteAt(int i) {
        if (i < 0 || i >= count) {
            throw new IndexOutOfBoundsException("Index " + i + ", length " + count);
        }
        return data[i];
    }

    public void append(byte[] b) {
        if (b != null) {
            appendRange(b, 0, b.length);
        }
    }

    public void append(byte b) {
        ensure(count + 1);
        data[count++] = b;
    }

    /** The index of the first occurrence of the bytes, or -1. */
    public int indexOf(byte[] b) {
        // Searches a copy of the bytes in use only, not the spare capacity.
        return ByteArrays.indexOf(toByteArray(), b);
    }

    /** Same as {@link #append(byte[])}. */
    public void add(byte[] b) {
        append(b);
    }

    public void appendRange(byte[] b, int off, int len) {
        ensure(count + len);
        // off and len are not checked here; System.arraycopy throws for a range outside b.
        System.arraycopy(b, off, data, count, len);
        count += len;
    }

    /** Appends the text in the buffer's charset. */
    public void appendText(String s) {
        append(s.getBytes(charset));
    }

    /** The bytes from start up to end (exclusive). */
    public byte[] copyRange(int start, int end) {
        if (start < 0 || end > count || start > end) {
            throw new IndexOutOfBoundsException("Range " + start + ".." + end + ", length " + count);
        }
        byte[] b = new byte[end - start];
        System.arraycopy(data, start, b, 0, b.length);
        return b;
    }

    /** Removes the bytes from start up to end (exclusive) and returns this buffer. */
    public PacketBuffer removeRange(int start, int end) {
        if (start < 0 || end > count || start > end) {
            throw new IndexOutOfBoundsException("Range " + start + ".." + end + ", length " + count);
        }
        // Shifts the tail down over the removed range; capacity is unchanged.
        System.arraycopy(data, end, data, start, count - end);
        count -= end - start;
        return this;
    }

    public byte[] toByteArray() {
        return copyRange(0, count);
    }

    /** Whether buf begins with the bytes of prefix. */
    public static boolean startsWith(byte[] buf, byte[] prefix) {
        // An empty prefix always matches; a buf shorter than the prefix never does.
        return buf.length >= prefix.length && java.util.Arrays.equals(java.util.Arrays.copyOf(buf, prefix.length), prefix);
    }

    /** The content decoded with the buffer's charset. */
    public String getText() {
        // Decodes only the count bytes in use.
        return new String(data, 0, count, charset);
    }

    @Override
    public String toString() {
        return getText();
    }

    /** Sets the charset by name; an unknown name leaves the current one. */
    public void setCharset(String name) {
        try {
            // A null name also throws here and keeps the current charset.
            charset = Charset.forName(name);
        } catch (RuntimeException e) {
            // Unknown or illegal names keep the charset in use.
        }
    }

    private void ensure(int size) {
        if (size > data.length) {
            // Example: with 256 bytes full, appending 10 grows the array to 512, and appending 600
            // grows it to 856.
            byte[] grown = new byte[Math.max(size, data.length * 2)];
            System.arraycopy(data, 0, grown, 0, count);
            data = grown;
        }
    }
}
