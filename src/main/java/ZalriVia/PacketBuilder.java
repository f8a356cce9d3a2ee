package ZalriVia;

import java.io.ByteArrayOutputStream;

/**
 * Builds the body of a peer packet; numbers are written little-endian.
 */
class PacketBuilder {

    private ByteArrayOutputStream out = new ByteArrayOutputStream();

    public void writeByte(int b) {
        out.write(b);
    }

    /** Writes the low n bytes of v, low byte first. */
    public void writeNumber(long v, int n) {
        for (int i = 0; i < n; i++) {
            // Little-endian: 0x1234 with n 2 gives 34 12, and only the low byte of each shift is
            // written.
            out.write((int) (v >>> (8 * i)));
        }
    }

    public void writeBytes(byte[] b) {
        out.write(b, 0, b.length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** Drops the bytes written so far. */
    public void release() {
        // A new stream, so arrays returned by earlier toByteArray calls are unaffected.
        out = new ByteArrayOutputStream();
    }
}
