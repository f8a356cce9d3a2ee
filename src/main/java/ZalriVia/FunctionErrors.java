package ZalriVia;

/**
 * Messages of the SQL layer, in the driver's language.
 */
class FunctionErrors {

    public static String localize(String message) {
        // Translates the message alone, for text that is not thrown; create builds the error.
        return LocalizedMessages.format(message);
    }

    /** The error of function fn, its message translated and its {0}... markers filled; the caller throws it. */
    public static ODataException create(String fn, String message, Object... args) {
        return LocalizedMessages.createException(fn, message, args);
    }
}
