package ZalriVia;

import java.util.StringTokenizer;

/**
 * Splits a text into tokens at any of the delimiter characters, as StringTokenizer does; empty
 * tokens are skipped.
 */
public class TextTokenizer {

    /**
     * Has no tokens until setText is called.
     */
    private StringTokenizer tokens = new StringTokenizer("");

    public void setText(String text, String delimiters) {
        // Null text gives no tokens. Each delimiter character splits on its own: ", " splits at
        // commas and at spaces.
        tokens = new StringTokenizer(TextUtil.nullToEmpty(text), delimiters);
    }

    public boolean hasMoreTokens() {
        return tokens.hasMoreTokens();
    }

    /**
     * Throws NoSuchElementException when hasMoreTokens is false.
     */
    public String nextToken() {
        return tokens.nextToken();
    }
}
