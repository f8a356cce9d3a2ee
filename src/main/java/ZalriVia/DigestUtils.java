package ZalriVia;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-shot digests of the JDK's algorithms, for certificate thumbprints.
 */
class DigestUtils {

    /**
     * Returns the digest of data. Algorithm names may be written without the dash ("SHA1", "SHA256").
     */
    public static byte[] digest(String algorithm, byte[] data) {
        String name = algorithm.toUpperCase();
        // "sha256" becomes "SHA-256". "SHA-1" and a bare "SHA" are left as they are.
        if (name.startsWith("SHA") && !name.startsWith("SHA-") && name.length() > 3) {
            name = "SHA-" + name.substring(3);
        }
        try {
            // A new MessageDigest on each call, so there is no shared state.
            return MessageDigest.getInstance(name).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // An unknown name throws CertificateException with code 273.
            throw new CertificateException(e, 273, "Unsupported digest algorithm: " + algorithm);
        }
    }
}
