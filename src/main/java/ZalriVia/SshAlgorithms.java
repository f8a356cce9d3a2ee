package ZalriVia;

/**
 * The SSH algorithms the transport implements, by their names in the SSH registry, in the order
 * they are offered: key exchange (RFC 4253 groups 1 and 14, RFC 4419 group exchange), host keys,
 * ciphers (RFC 4253, RFC 4344 counter mode, RFC 4345 arcfour128/256), MACs (RFC 4253, RFC 6668)
 * and compression.
 */
class SshAlgorithms {

    static final String KEX_DH_GROUP_1024 = "diffie-hellman-group1-sha1";

    static final String KEX_DH_GROUP_2048 = "diffie-hellman-group14-sha1";

    static final String DH_GEX_SHA256 = "diffie-hellman-group-exchange-sha256";

    static final String DH_GEX_SHA1 = "diffie-hellman-group-exchange-sha1";

    /**
     * From most to least preferred: group exchange with SHA-256 first, the fixed 1024-bit group
     * last.
     */
    static final String[] DEFAULT_KEX_ALGORITHMS = {DH_GEX_SHA256, DH_GEX_SHA1, KEX_DH_GROUP_2048, KEX_DH_GROUP_1024};

    static final String[] DEFAULT_HOST_KEY_ALGORITHMS = {"ssh-rsa", "ssh-dss"};

    static final String[] DEFAULT_ENCRYPTION_ALGORITHMS = {"aes256-ctr", "aes192-ctr", "aes128-ctr", "aes256-cbc",
        "aes192-cbc", "aes128-cbc", "3des-cbc", "blowfish-cbc", "arcfour256", "arcfour128", "arcfour"};

    static final String[] DEFAULT_MAC_ALGORITHMS = {"hmac-sha2-256", "hmac-sha2-512", "hmac-sha1", "hmac-sha1-96",
        "hmac-md5", "hmac-md5-96"};

    static final String[] DEFAULT_COMPRESSION_ALGORITHMS = {"none", "zlib"};

    /**
     * Only static members; no instances are made.
     */
    private SshAlgorithms() {
    }

    /** Whether the key exchange is a Diffie-Hellman group exchange (RFC 4419). */
    static boolean isGroupExchange(String kexAlgorithm) {
        // Both group-exchange names share this prefix; the fixed groups do not.
        return kexAlgorithm.startsWith("diffie-hellman-group-exchange-");
    }

    /**
     * @throws CertificateException 1003 when the group size is outside RFC 4419's 1024 to 8192
     *     bits.
     */
    static int checkGroupBits(int bits) {
        // Both ends are allowed: 1024 and 8192 pass, while 1023 or 8193 throws.
        if (bits < 1024 || bits > 8192) {
            throw new CertificateException(1003, "Invalid Diffie-Hellman group size: " + bits + " bits.");
        }
        return bits;
    }

    static String[] checkKexAlgorithms(String[] names) {
        return check(names, DEFAULT_KEX_ALGORITHMS, "key exchange");
    }

    static String[] checkHostKeyAlgorithms(String[] names) {
        return check(names, DEFAULT_HOST_KEY_ALGORITHMS, "public key");
    }

    static String[] checkEncryptionAlgorithms(String[] names) {
        return check(names, DEFAULT_ENCRYPTION_ALGORITHMS, "encryption");
    }

    static String[] checkMacAlgorithms(String[] names) {
        return check(names, DEFAULT_MAC_ALGORITHMS, "MAC");
    }

    static String[] checkCompressionAlgorithms(String[] names) {
        return check(names, DEFAULT_COMPRESSION_ALGORITHMS, "compression");
    }

    /**
     * Returns the names, trimmed, in their order.
     *
     * @throws CertificateException 1003 for a name that is not implemented, or an empty list.
     */
    private static String[] check(String[] names, String[] known, String kind) {
        // An empty list throws before any name is looked at.
        if (names.length == 0) {
            throw new CertificateException(1003, "No " + kind + " algorithm given.");
        }
        String[] result = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            // Names are trimmed before the lookup, so " aes128-ctr" passes. The given order is
            // kept, and a repeated name stays repeated.
            result[i] = names[i].trim();
            // One unknown name fails the whole list; no name is dropped.
            if (!CodecUtils.contains(known, result[i])) {
                throw new CertificateException(1003, "Unsupported " + kind + " algorithm: \"" + result[i] + "\".");
            }
        }
        return result;
    }
}
