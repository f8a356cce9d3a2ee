package ZalriVia;

/**
 * Static helpers for choosing crypto algorithms by name.
 */
class CryptoFactory {

    /**
     * Tells whether two algorithm names are the same, ignoring case, '-' and '_' ("SHA-256" matches "sha256",
     * "HMAC_SHA1" matches "HmacSHA1"). Null matches nothing.
     */
    public static boolean matches(String name, String other) {
        // Either name null gives false, even when both are null.
        return name != null && other != null && normalize(name).equals(normalize(other));
    }

    private static String normalize(String name) {
        StringBuilder text = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '-' && c != '_') {
                // For example, "hmac_sha1" and "HmacSHA1" both normalize to "HMACSHA1".
                text.append(Character.toUpperCase(c));
            }
        }
        return text.toString();
    }

    /**
     * Returns a new hash for the named algorithm: MD4 (BouncyCastle), or one that {@link DigestFactory#create}
     * names.
     */
    public static MessageDigest getDigest(String algorithm) throws CryptoException {
        // MD4 is matched here first, so "md-4" or "md_4" also gives Md4Digest.
        return matches(algorithm, "MD4") ? new Md4Digest() : DigestFactory.create(algorithm);
    }

    /** Returns a new JCE MAC ("HmacMD5", "hmacsha1"...); set its key before use. */
    public static CryptoMac getMac(String algorithm) throws CryptoException {
        // A null provider takes the first JCE provider that has the algorithm.
        return CryptoMac.create(algorithm, null);
    }

    public static void setKey(CryptoMac mac, byte[] key) throws CryptoException {
        mac.setKey(key);
    }

    /** Sets the cipher mode of the transforms the algorithm creates, numbered as in {@link CipherTransform}. */
    public static void init(BlockCipher cipher, int mode) {
        cipher.mode = mode;
    }

    /** Sets the padding of the transforms the algorithm creates, numbered as in {@link CipherTransform}. */
    public static void configure(BlockCipher cipher, int padding) {
        cipher.padding = padding;
    }
}
