package ZalriVia;

/**
 * Exception helpers.
 */
class ExceptionUtil {

    /** Returns the message of t, or its class name when it has none. */
    public static String messageOf(Throwable t) {
        return DerException.describe(t);
    }
}
