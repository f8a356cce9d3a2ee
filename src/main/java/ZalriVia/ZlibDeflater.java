package ZalriVia;

import java.util.zip.Deflater;

/**
 * Raw deflate (no zlib header or trailer) for a stream of packets, each ended with a sync flush so
 * the other side can inflate it at once (SSH "zlib" compression, RFC 4253 section 6.2).
 */
class ZlibDeflater {

    /**
     * One raw Deflater serves the whole stream, so later packets may refer back to earlier ones.
     */
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

    private boolean flushNext = false;

    public void setInput(byte[] data, int offset, int length) {
        deflater.setInput(data, offset, length);
    }

    /** Makes the next {@link #deflate} call flush what it has compressed. */
    public void markFlush() {
        flushNext = true;
    }

    /** Compresses into the buffer and returns the number of bytes written. */
    public int deflate(byte[] buffer, int offset, int length) {
        int mode = flushNext ? Deflater.SYNC_FLUSH : Deflater.NO_FLUSH;
        // Cleared before the call, so one mark covers exactly one deflate call.
        flushNext = false;
        return deflater.deflate(buffer, offset, length, mode);
    }

    public boolean needsInput() {
        return deflater.needsInput();
    }

    /** Writes out what is still held back, ending on a byte boundary. */
    public int flush(byte[] buffer, int offset, int length) {
        // Leaves flushNext alone, so a pending mark still applies.
        return deflater.deflate(buffer, offset, length, Deflater.SYNC_FLUSH);
    }
}
