package ZalriVia;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

/**
 * A crypto provider over an installed JCE provider ("SunJCE", "SUN", "BC"...): every hash, MAC, cipher, random
 * source and key-pair generator comes from it. Names compare as {@link CryptoFactory#matches} does, so "SHA1" finds
 * the provider's "SHA-1".
 */
class JceProvider extends CryptoProvider {

    private final Provider provider;

    /**
     * @throws CryptoException if no provider of that name is installed
     */
    public JceProvider(String name) {
        // Checked here so no later call can meet a null provider.
        provider = Security.getProvider(name);
        if (provider == null) {
            throw new CryptoException("No JCE provider named " + name + " is installed.");
        }
    }

    @Override
    public String getName() {
        return provider.getName();
    }

    @Override
    public List getCiphers() {
        return names("Cipher");
    }

    @Override
    public List getDigests() {
        return names("MessageDigest");
    }

    @Override
    public List getMacs() {
        return names("Mac");
    }

    @Override
    public KeyPairGeneratorSpec getKeyPairGenerator(String algorithm) throws CryptoException {
        // find turns the caller's name into the provider's own spelling before it is passed on.
        return KeyPairGeneratorSpec.create(find("KeyPairGenerator", algorithm), provider);
    }

    @Override
    public MessageDigest getDigest(String algorithm) throws CryptoException {
        return JceDigest.create(find("MessageDigest", algorithm), provider);
    }

    @Override
    public CryptoMac getMac(String algorithm) throws CryptoException {
        return CryptoMac.create(find("Mac", algorithm), provider);
    }

    @Override
    public SecureRandomSpec getSecureRandom(String algorithm) throws CryptoException {
        try {
            // find's error for an unknown name is also wrapped here, so the message names the
            // random algorithm.
            return new SecureRandomSpec(SecureRandom.getInstance(find("SecureRandom", algorithm), provider));
        } catch (Exception e) {
            throw new CryptoException("Unsupported random algorithm: " + algorithm + ".", e);
        }
    }

    @Override
    public BlockCipher getCipher(String algorithm) throws CryptoException {
        return new JceCipher(find("Cipher", algorithm), provider);
    }

    /** The names of the provider's algorithms of one type. */
    private List<String> names(String type) {
        List<String> names = new ArrayList<String>();
        for (Provider.Service service : provider.getServices()) {
            // Types compare exactly and case-sensitively. Each service adds its standard name, not
            // its aliases.
            if (service.getType().equals(type)) {
                names.add(service.getAlgorithm());
            }
        }
        return names;
    }

    /** The provider's own name for the algorithm. */
    private String find(String type, String algorithm) {
        // The first match in the provider's service order wins.
        for (String name : names(type)) {
            if (CryptoFactory.matches(algorithm, name)) {
                return name;
            }
        }
        throw new CryptoException(provider.getName() + " has no " + type + " named " + algorithm + ".");
    }
}
