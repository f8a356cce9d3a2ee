package ZalriVia;

/**
 * Stand-in for the licence service's key reader (see README): no key is valid, so no key has a
 * licence type.
 */
public class LicenseInfo {

    /** Returns the licence type of the key: empty, for every key. */
    public static String LIC_TYPE_OF_LICENSE(String key) {
        return "";
    }
}
