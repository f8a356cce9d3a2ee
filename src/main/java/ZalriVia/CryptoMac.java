package ZalriVia;

import java.security.Provider;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A keyed hash (HMAC, RFC 2104) run by javax.crypto.Mac: set the key, then use it as any digest of the library.
 */
class CryptoMac extends MessageDigest {

    private final Mac mac;

    private CryptoMac(Mac mac) {
        this.mac = mac;
        // getMacLength is in bytes; HmacSHA1's 20 gives 160 bits.
        hashSize = mac.getMacLength() * 8;
    }

    /**
     * Returns the JCE MAC algorithm ("HmacSHA1", "HmacMD5"...; case does not matter).
     *
     * @param provider the provider to take it from, or null for the first that has it
     * @throws CryptoException if the provider has no such algorithm
     */
    static CryptoMac create(String algorithm, Provider provider) {
        try {
            return new CryptoMac(provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider));
        } catch (Exception e) {
            throw new CryptoException("Unsupported MAC algorithm: " + algorithm + ".", e);
        }
    }

    /** Sets the key and starts a new message. */
    public void setKey(byte[] key) {
        try {
            // The key is tagged with the MAC's own algorithm name; init also starts a new message.
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
        } catch (Exception e) {
            throw new CryptoException("Invalid MAC key: " + DerException.describe(e), e);
        }
    }

    @Override
    public void reset() {
        mac.reset();
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        try {
            mac.update(data, offset, length);
        } catch (IllegalStateException e) {
            throw new CryptoException("The MAC key is not set.", e);
        }
    }

    @Override
    protected byte[] digest() {
        try {
            // doFinal resets the MAC, so the same key hashes the next message.
            return mac.doFinal();
        } catch (IllegalStateException e) {
            throw new CryptoException("The MAC key is not set.", e);
        }
    }
}
