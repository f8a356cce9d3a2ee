package ZalriVia;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;

/**
 * A key-pair generator a crypto provider hands out, run by java.security.KeyPairGenerator.
 */
class KeyPairGeneratorSpec {

    private final KeyPairGenerator generator;

    private KeyPairGeneratorSpec(KeyPairGenerator generator) {
        this.generator = generator;
    }

    /**
     * Returns the JCE algorithm ("RSA", "DSA"...).
     *
     * @param provider the provider to take it from, or null for the first that has it
     * @throws CryptoException if the provider has no such algorithm
     */
    static KeyPairGeneratorSpec create(String algorithm, Provider provider) {
        // Any failure, an unknown algorithm included, becomes a CryptoException carrying the
        // cause.
        try {
            return new KeyPairGeneratorSpec(provider == null ? KeyPairGenerator.getInstance(algorithm)
                    : KeyPairGenerator.getInstance(algorithm, provider));
        } catch (Exception e) {
            throw new CryptoException("Unsupported key pair algorithm: " + algorithm + ".", e);
        }
    }

    /** Sets the key size in bits. */
    public void initialize(int bits) {
        // A size the provider does not support makes the generator throw.
        generator.initialize(bits);
    }

    /**
     * Every call makes a new, independent key pair.
     */
    public KeyPair generateKeyPair() {
        return generator.generateKeyPair();
    }
}
