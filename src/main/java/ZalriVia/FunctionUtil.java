package ZalriVia;

/**
 * String helpers of the query and connection layers.
 */
class FunctionUtil {

    /** True for null, "" and text of only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }
}
