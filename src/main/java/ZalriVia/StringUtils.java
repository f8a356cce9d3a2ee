package ZalriVia;

/**
 * String helpers shared by the library's components.
 */
class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
