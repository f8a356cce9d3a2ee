package ZalriVia;

/**
 * Messages of the SQL layer, in the driver's language.
 */
class FunctionErrors {

    public static String localize(String message) {
        return LocalizedMessages.format(message);
    }
}
