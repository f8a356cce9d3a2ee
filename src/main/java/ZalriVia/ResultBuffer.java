package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The tokens of a TDS answer not yet sent, written in the protocol's little-endian order.
 */
class ResultBuffer extends ByteArrayOutputStream {

    static final Charset UCS2 = Charset.forName("UTF-16LE");

    public ResultBuffer() {
        // 4096 is only the starting capacity; the buffer grows as tokens are written.
        super(4096);
    }

    public void writeShort(int v) {
        // Low byte first, as the protocol wants: 0x1234 writes 0x34 then 0x12, since write keeps
        // only the low eight bits.
        write(v);
        write(v >> 8);
    }

    public void writeInt(int v) {
        writeShort(v);
        writeShort(v >> 16);
    }

    public void writeLong(long v) {
        writeInt((int) v);
        writeInt((int) (v >> 32));
    }

    /** Text in UCS-2, with no length. */
    public void writeChars(String s) {
        byte[] b = s.getBytes(UCS2);
        write(b, 0, b.length);
    }

    /** B_VARCHAR: a one-byte count of characters, then the characters. */
    public void writeBVarchar(String s) {
        // Null becomes "" and text over 255 characters is cut, because the count has to fit in one
        // byte.
        s = s == null ? "" : s.length() > 255 ? s.substring(0, 255) : s;
        write(s.length());
        writeChars(s);
    }

    /** US_VARCHAR: a two-byte count of characters, then the characters. */
    public void writeUsVarchar(String s) {
        // The count is in characters, not bytes: "abc" writes 03 00 and then six bytes.
        writeShort(s.length());
        writeChars(s);
    }

    /** Drops the first n bytes, which have been sent. */
    public void remove(int n) {
        // n must be at most count; the unsent tail moves to the front of the buffer.
        System.arraycopy(buf, n, buf, 0, count - n);
        count -= n;
    }

    /** The bytes at [from, from + length). */
    public byte[] slice(int from, int length) {
        byte[] b = new byte[length];
        System.arraycopy(buf, from, b, 0, length);
        return b;
    }
}
