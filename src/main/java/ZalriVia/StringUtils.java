package ZalriVia;

/**
 * String helpers shared by the library's components.
 */
class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static byte toByte(String s, byte defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : Byte.parseByte(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(String s, int defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        try {
            return isNullOrEmpty(s) ? defaultValue : BooleanParser.parse(s);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
