package ZalriVia;

/**
 * Translates a message into a language.
 */
public interface MessageTranslator {

    /**
     * Returns message in the language lang, as set in MessageUtil ("en" by default).
     */
    String translate(String lang, String message);
}
