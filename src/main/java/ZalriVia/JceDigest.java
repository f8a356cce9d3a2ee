package ZalriVia;

import java.security.Provider;

/**
 * A hash the library has no code of (MD5) or one a named JCE provider supplies, run by java.security.MessageDigest.
 */
class JceDigest extends DigestFactory {

    private final java.security.MessageDigest digest;

    private JceDigest(java.security.MessageDigest digest) {
        this.digest = digest;
        // The size is in bits, e.g. 32 bytes for SHA-256 gives 256.
        hashSize = digest.getDigestLength() * 8;
    }

    /**
     * Returns the JCE algorithm as a digest of the library.
     *
     * @param provider the provider to take it from, or null for the first that has it
     * @throws CryptoException if the provider has no such algorithm
     */
    static JceDigest create(String algorithm, Provider provider) {
        try {
            // With a null provider, the JCE takes the first installed provider that has the
            // algorithm.
            return new JceDigest(provider == null ? java.security.MessageDigest.getInstance(algorithm)
                    : java.security.MessageDigest.getInstance(algorithm, provider));
        } catch (Exception e) {
            throw new CryptoException("Unsupported hash algorithm: " + algorithm + ".", e);
        }
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    @Override
    protected byte[] digest() {
        // MessageDigest.digest also resets it, so the next update starts a new hash.
        return digest.digest();
    }
}
