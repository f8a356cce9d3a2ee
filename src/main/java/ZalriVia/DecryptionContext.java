package ZalriVia;

import java.util.Hashtable;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * What an archive's WinZip AES entries share: the key derivation, and the keys already derived, so opening an entry
 * again does not run the 1000 PBKDF2 rounds again.
 */
public class DecryptionContext {

    private SecretKeyFactory factory;
    private Hashtable keys = new Hashtable();

    public DecryptionContext() {
    }

    /**
     * PBKDF2-HMAC-SHA1 of the password (taken as UTF-8) and the salt, 1000 rounds, length bytes.
     */
    public synchronized byte[] deriveKey(byte[] password, byte[] salt, int length) throws ZipException {
        // The cache key is the salt and password, each byte mapped to one char by ISO-8859-1,
        // joined by NUL.
        String id = new String(salt, java.nio.charset.StandardCharsets.ISO_8859_1) + "\0"
                + new String(password, java.nio.charset.StandardCharsets.ISO_8859_1);
        // The cached array itself is returned and shared by every caller, so callers must not
        // change it.
        byte[] key = (byte[]) keys.get(id);
        if (key != null)
            return key;
        try {
            if (factory == null)
                factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            char[] chars = new String(password, "UTF-8").toCharArray();
            // The key length is given in bits.
            key = factory.generateSecret(new PBEKeySpec(chars, salt, 1000, length * 8)).getEncoded();
        } catch (Exception e) {
            // Any failure, including an unknown algorithm, becomes code 199.
            throw new ZipException(199, "AES key derivation failed: " + e.getMessage());
        }
        keys.put(id, key);
        return key;
    }
}
