package ZalriVia;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

/**
 * The crypto provider in use unless another is set: the library's own hashes (MD5 from the JDK), HMAC from the JDK,
 * the library's RC2 and TEA ciphers, and the JDK's random sources and key-pair generators.
 */
class DefaultProvider extends CryptoProvider {

    /**
     * Only these names are served by getCipher; any other name fails.
     */
    private static final String[] CIPHERS = {"RC2", "TEA"};
    private static final String[] DIGESTS = {"SHA1", "SHA256", "SHA384", "SHA512", "MD5"};
    private static final String[] MACS = {"HmacSHA1", "HmacSHA256", "HmacSHA384", "HmacSHA512", "HmacMD5"};

    @Override
    public String getName() {
        return DEFAULT_NAME;
    }

    @Override
    public List getCiphers() {
        return Arrays.asList(CIPHERS);
    }

    @Override
    public List getDigests() {
        return Arrays.asList(DIGESTS);
    }

    @Override
    public List getMacs() {
        return Arrays.asList(MACS);
    }

    @Override
    public KeyPairGeneratorSpec getKeyPairGenerator(String algorithm) throws CryptoException {
        // The key-pair generator is made with no provider.
        return KeyPairGeneratorSpec.create(algorithm, null);
    }

    @Override
    public MessageDigest getDigest(String algorithm) throws CryptoException {
        // An unknown name throws DigestException.
        return DigestFactory.create(algorithm);
    }

    @Override
    public CryptoMac getMac(String algorithm) throws CryptoException {
        for (int i = 0; i < MACS.length; i++) {
            if (CryptoFactory.matches(algorithm, MACS[i])) {
                // The table's own spelling is passed on, whatever spelling the caller used.
                return CryptoMac.create(MACS[i], null);
            }
        }
        throw new CryptoException("Unsupported MAC algorithm: " + algorithm + ".");
    }

    /** A random source of the named JDK algorithm, or the JDK's default one for null or "". */
    @Override
    public SecureRandomSpec getSecureRandom(String algorithm) throws CryptoException {
        try {
            return new SecureRandomSpec(StringUtils.isNullOrEmpty(algorithm) ? new SecureRandom()
                    : SecureRandom.getInstance(algorithm));
        } catch (Exception e) {
            // The JDK's exception is kept as the cause.
            throw new CryptoException("Unsupported random algorithm: " + algorithm + ".", e);
        }
    }

    @Override
    public BlockCipher getCipher(String algorithm) throws CryptoException {
        if (CryptoFactory.matches(algorithm, "RC2")) {
            return new Rc2ParamFactory();
        } else if (CryptoFactory.matches(algorithm, "TEA")) {
            return new CbcCipherSpec();
        }
        throw new CryptoException("Unsupported cipher: " + algorithm + ".");
    }
}
