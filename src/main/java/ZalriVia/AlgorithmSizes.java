package ZalriVia;

/**
 * The key, IV and MAC key sizes, in bytes, of the SSH ciphers and MACs in {@link SshAlgorithms}.
 */
class AlgorithmSizes {

    private AlgorithmSizes() {
    }

    /** The IV (or initial counter) size: the cipher's block size; 0 for the stream cipher arcfour. */
    static int getIvLength(String cipher) {
        // The prefix covers every AES key size and mode. Unknown names fall through to 8 without
        // an error.
        if (cipher.startsWith("aes")) {
            return 16;
        } else if (cipher.startsWith("arcfour")) {
            return 0;
        }
        // 3des-cbc, blowfish-cbc
        return 8;
    }

    static int getKeyLength(String cipher) {
        // The 24- and 32-byte names must be matched before the 16-byte default. arcfour256 is
        // matched exactly.
        if (cipher.startsWith("aes192") || cipher.startsWith("3des")) {
            return 24;
        } else if (cipher.startsWith("aes256") || cipher.equals("arcfour256")) {
            return 32;
        }
        // aes128, blowfish, arcfour, arcfour128
        return 16;
    }

    /**
     * The MAC key size: the hash size (RFC 2104). With bugCompatible, hmac-sha1 takes 16 bytes, as
     * old servers that derived it with MD5's size did.
     */
    static int getMacKeyLength(String mac, boolean bugCompatible) {
        if (mac.startsWith("hmac-sha2-512")) {
            return 64;
        } else if (mac.startsWith("hmac-sha2-256")) {
            return 32;
        } else if (mac.startsWith("hmac-sha1")) {
            // bugCompatible changes only hmac-sha1: 16 bytes instead of 20.
            return bugCompatible ? 16 : 20;
        }
        // hmac-md5, hmac-md5-96
        return 16;
    }
}
