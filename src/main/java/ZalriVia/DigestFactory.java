package ZalriVia;

/**
 * A hash made by name. SHA1, SHA256, SHA384 and SHA512 are the library's own code; MD5 comes from the JDK. Names
 * compare as {@link CryptoFactory#matches(String, String)} does, so "SHA-256" and "sha256" are the same.
 */
abstract class DigestFactory extends MessageDigest {

    /**
     * Returns a new digest for the named algorithm.
     *
     * @throws DigestException if the name is not one of the algorithms above
     */
    public static DigestFactory create(String algorithm) {
        // Each call returns a new object, so digests are never shared.
        if (CryptoFactory.matches(algorithm, "SHA1")) {
            return new Sha1Digest();
        } else if (CryptoFactory.matches(algorithm, "SHA256")) {
            return new Sha256Digest();
        } else if (CryptoFactory.matches(algorithm, "SHA384")) {
            return new LongStateDigest();
        } else if (CryptoFactory.matches(algorithm, "SHA512")) {
            return new HashEngine();
        } else if (CryptoFactory.matches(algorithm, "MD5")) {
            // MD5 is the only one built on the JDK.
            return JceDigest.create("MD5", null);
        }
        // An unknown name throws rather than returning null.
        throw new DigestException("Unsupported hash algorithm: " + algorithm + ".");
    }
}
