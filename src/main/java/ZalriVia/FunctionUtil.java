package ZalriVia;

/**
 * String helpers of the query and connection layers.
 */
class FunctionUtil {

    /** True for null, "" and text of only white space. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The number as text, without ".0" when it is whole: 27.0 gives "27", 2.5 gives "2.5". */
    public static String formatNumber(double d) {
        return d == (long) d ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * True only for null and "": unlike isBlank, text of only white space counts as not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** s, or value when s is null. */
    public static String ifNull(String s, String value) {
        return s == null ? value : s;
    }

    /** Form-encodes s (UTF-8, a space as '+'); null gives "". */
    public static String encode(String s) {
        try {
            return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this branch is not reached.
            throw new IllegalStateException(e);
        }
    }

    /** Sets every value of from in to. */
    public static void copyProperties(PropertyBag to, PropertyBag from) {
        String[] names = from.getNames();
        for (int i = 0; i < names.length; i++) {
            // Only the names from gives are set; any other names in to keep their values.
            to.set(names[i], from.get(names[i]));
        }
    }

    /** Text with its line ends made "\n", as XML reads them. */
    public static String normalizeText(String s) {
        // "\r\n" is replaced first, or each CR LF pair would become two line ends.
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }
}
