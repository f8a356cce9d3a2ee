package ZalriVia;

/**
 * A hash in the block-transform shape: feed the message in blocks, end it with the final block, then read the hash.
 * {@link MessageDigest} implements it for every hash of the library.
 */
interface HashAlgorithm {

    /** Drops any message in progress and starts a new one. */
    void reset();

    /**
     * Adds length bytes of input to the message and copies them to output (when output is not null).
     *
     * @return the number of bytes taken
     */
    int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset);

    /**
     * Adds the last bytes of the message and finishes it; {@link #getHash()} then returns the hash, and the next
     * block starts a new message.
     *
     * @return a copy of the input bytes
     */
    byte[] transformFinalBlock(byte[] input, int offset, int length);

    /** The size of the hash in bits. */
    int getDigestSize();

    /** A copy of the hash of the last finished message, or null before the first. */
    byte[] getHash();
}
