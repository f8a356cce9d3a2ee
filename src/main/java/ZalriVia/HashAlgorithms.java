package ZalriVia;

/**
 * Static entry to the hashes in the block-transform shape (KeyDeriver).
 */
class HashAlgorithms {

    /**
     * Returns a new hash for the named algorithm, as {@link DigestFactory#create(String)} names them.
     */
    public static HashAlgorithm create(String algorithm) throws CryptoException {
        // The name is passed on unchanged, and a failure comes back as the factory's
        // CryptoException.
        return DigestFactory.create(algorithm);
    }

    /** The size of the algorithm's hash in bits. */
    public static int getHashSize(HashAlgorithm algorithm) {
        // This is in bits, so SHA-512 gives 512; divide by 8 for the byte count.
        return algorithm.getDigestSize();
    }

    /** The hash of the algorithm's last finished message. */
    public static byte[] getHash(HashAlgorithm algorithm) {
        return algorithm.getHash();
    }
}
