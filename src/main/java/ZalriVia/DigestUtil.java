package ZalriVia;

/**
 * Static helpers over the library's digests.
 */
class DigestUtil {

    /** Finishes the digest's message, returns its hash and leaves the digest ready for a new message. */
    public static byte[] finish(MessageDigest digest) {
        digest.transformFinalBlock(Bytes.EMPTY, 0, 0);
        return digest.getHash();
    }
}
