package ZalriVia;

import java.text.MessageFormat;

/**
 * Formats messages in the language the driver is set to.
 */
public class MessageUtil {

    public static final String LANGUAGE_JA = "ja";

    /**
     * Shared by all callers: setLanguage changes the language of every later message.
     */
    private static String language = "en";

    public static void setLanguage(String lang) {
        language = lang;
    }

    /** Translates the message, then puts the arguments in its {0}, {1}... markers. */
    public static String format(MessageTranslator translator, String message, Object... args) {
        String text = translator.translate(language, message);
        // Without arguments the text is returned as is, so its quotes and braces are not read as
        // MessageFormat syntax.
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }

    public static ODataException createException(MessageTranslator translator, String source, String message, Object... args) {
        return new ODataException(source, format(translator, message, args));
    }
}
