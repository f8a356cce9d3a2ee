package ZalriVia;

/**
 * Message translation by the shared message table.
 */
class Localizer {

    /** Returns the message in the current language (see LocalizedMessages). */
    public static String localize(String message) {
        // All lookup is left to LocalizedMessages.format.
        return LocalizedMessages.format(message);
    }
}
