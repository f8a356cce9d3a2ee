/*
 * Switches the process-wide message language to Japanese and back, and checks that
 * LocalizedMessages picks the text for the current language, formats arguments into it and sets
 * the source on the exceptions it creates.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class LocalizedMessagesTest {

    @Test
    void messagesFollowTheLanguage() {
        // The language is static state, so finally restores English even when an assertion fails,
        // and later tests still get English texts.
        try {
            MessageUtil.setLanguage(MessageUtil.LANGUAGE_JA);
            ODataException e = LocalizedMessages.createException("Test", LocalizedMessages.invalidUrl, "http://x");
            assertEquals("無効なURL: http://x", e.getMessage());
            assertEquals("Test", e.getSource());
            // A message with no Japanese text falls back to English.
            assertEquals("The connection Id does not exist.", LocalizedMessages.format(LocalizedMessages.connectionIdNotFound));
            MessageUtil.setLanguage("en");
            assertEquals("Invalid URL: http://x", LocalizedMessages.format(LocalizedMessages.invalidUrl, "http://x"));
        } finally {
            MessageUtil.setLanguage("en");
        }
    }
}
