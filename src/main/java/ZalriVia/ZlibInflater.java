package ZalriVia;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Raw inflate (the caller reads the zlib header itself) for a stream of sync-flushed packets.
 */
class ZlibInflater {

    /**
     * One raw Inflater serves the whole stream and keeps the window that later packets refer back
     * to.
     */
    private final Inflater inflater = new Inflater(true);

    public void setInput(byte[] data, int offset, int length) {
        inflater.setInput(data, offset, length);
    }

    /**
     * Decompresses into the buffer and returns the number of bytes written.
     *
     * @throws CertificateException 1016 when the data is not valid deflate data.
     */
    public int inflate(byte[] buffer, int offset, int length) {
        try {
            return inflater.inflate(buffer, offset, length);
        } catch (DataFormatException e) {
            // The checked exception becomes code 1016, so callers need not declare it.
            throw new CertificateException(e, 1016, "Decompression failed: " + DerException.describe(e));
        }
    }

    /** The number of input bytes not yet decompressed. */
    public int getRemaining() {
        return inflater.getRemaining();
    }
}
