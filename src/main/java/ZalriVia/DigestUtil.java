package ZalriVia;

/**
 * Static helpers over the library's digests.
 */
class DigestUtil {

    /** Finishes the digest's message, returns its hash and leaves the digest ready for a new message. */
    public static byte[] finish(MessageDigest digest) {
        // An empty final block pads and closes the message before the hash is read.
        digest.transformFinalBlock(Bytes.EMPTY, 0, 0);
        return digest.getHash();
    }

    /**
     * Adds the first length bytes of data to the digest's message; when last, finishes the message and appends its
     * hash to output.
     */
    public static void digest(MessageDigest digest, byte[] data, int length, boolean last, ByteBuilder output) {
        if (last) {
            digest.transformFinalBlock(data, 0, length);
            // The hash is read only after the final block.
            output.append(digest.getHash());
        } else {
            // Only bytes 0 to length are added; nothing is copied out.
            digest.transformBlock(data, 0, length, null, 0);
        }
    }

    /** Appends count random bytes. */
    public static void fillRandom(ByteBuilder output, int count) {
        output.append(SecureRandoms.randomBytes(count));
    }
}
