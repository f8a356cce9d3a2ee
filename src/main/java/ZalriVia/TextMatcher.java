package ZalriVia;

/**
 * Matches text against a pattern in which * stands for any run of characters and ? for one
 * character; case is ignored.
 */
class TextMatcher {

    private String pattern = "";

    public void setPattern(String pattern) {
        // The pattern and the text are both lower-cased, and that is how case is ignored.
        this.pattern = pattern.toLowerCase();
    }

    public boolean matches(String text) {
        return matches(text.toLowerCase(), 0, 0);
    }

    private boolean matches(String text, int t, int p) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                // k goes up to text.length(), so '*' can match an empty run and "*" matches "".
                // Each '*' retries every split, so many stars on a long text take long.
                for (int k = t; k <= text.length(); k++) {
                    if (matches(text, k, p + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (t >= text.length() || (c != '?' && c != text.charAt(t))) {
                return false;
            }
            t++;
            p++;
        }
        // A match needs all of the text used up: "a?" matches "ab" but not "abc".
        return t == text.length();
    }
}
