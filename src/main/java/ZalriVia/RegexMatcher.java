package ZalriVia;

import java.util.regex.Matcher;

/**
 * The matches of a {@link RegexHelper} pattern in one input string.
 */
class RegexMatcher {

    private final String input;

    private final Matcher matcher;

    RegexMatcher(String input, Matcher matcher) {
        this.input = input;
        this.matcher = matcher;
    }

    /** Finds the next match; false when there is none left. */
    public boolean find() {
        return matcher.find();
    }

    /** The text the given group took in the last match (0: the whole match), or null. */
    public String group(int index) {
        // Matcher rules apply: with no current match this throws IllegalStateException.
        return matcher.group(index);
    }

    /**
     * Replaces every match in the input ("$1" names a group) and returns the result.
     */
    public String replace(String replacement) {
        // Rewinds to the start so every match in the input is replaced, not only those after
        // earlier find calls; the find position is lost.
        matcher.reset(input);
        return matcher.replaceAll(replacement);
    }
}
