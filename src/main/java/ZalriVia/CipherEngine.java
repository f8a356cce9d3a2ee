package ZalriVia;

/**
 * A cipher transform: an algorithm set up with its key, IV, mode and padding, that encrypts or decrypts a message
 * given in pieces. {@link #update} takes whole blocks and writes as many bytes as it takes; {@link #doFinal} takes
 * the rest of the message, adds or strips the padding and returns the last bytes.
 */
abstract class CipherEngine {

    /**
     * Transforms length bytes of input, a whole number of blocks, into output.
     *
     * @return the number of bytes written to output
     */
    public abstract int update(byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws Exception;

    /** Transforms the last bytes of the message and returns them, padding added or stripped. */
    public abstract byte[] doFinal(byte[] input, int offset, int length) throws Exception;

    /** The block size in bytes (1 for a stream cipher). */
    public abstract int getBlockSize();

    /**
     * Tells whether the transform needs the whole message in one doFinal call (one-shot XXTEA, ciphertext
     * stealing), so that a caller must not send parts through update.
     */
    public boolean isWholeMessage() {
        // By default parts may go through update; transforms that need the whole message override
        // this to return true.
        return false;
    }
}
