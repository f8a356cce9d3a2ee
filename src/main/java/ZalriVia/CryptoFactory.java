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
        return name != null && other != null && normalize(name).equals(normalize(other));
    }

    private static String normalize(String name) {
        StringBuilder text = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '-' && c != '_') {
                text.append(Character.toUpperCase(c));
            }
        }
        return text.toString();
    }
}
