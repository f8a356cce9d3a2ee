package ZalriVia;

/**
 * Derives a cipher key and IV from a password, with the PKCS#12 derivation (RFC 7292 appendix B,
 * SHA-1, no salt): the key with diversifier 1, the IV with diversifier 2.
 */
class PasswordKeyDeriver {

    private final PbkdfGenerator generator = new PbkdfGenerator();

    PasswordKeyDeriver() {
        // SHA-1, as the PKCS#12 derivation here uses.
        generator.setAlgorithm("SHA1");
    }

    void setPassword(String password) {
        generator.setPassword(password);
    }

    /**
     * Fills key and iv with derived bytes, as many as each holds.
     *
     * @param reserved false; the derivation has no variant it selects
     */
    void deriveKey(int iterations, byte[] key, byte[] iv, boolean reserved) throws Exception {
        // The key uses diversifier 1.
        System.arraycopy(generator.deriveKeyA(iterations, key.length), 0, key, 0, key.length);
        // An empty iv is left as it is, for a cipher without an IV.
        if (iv.length > 0) {
            System.arraycopy(generator.deriveKeyB(iterations, iv.length), 0, iv, 0, iv.length);
        }
    }
}
