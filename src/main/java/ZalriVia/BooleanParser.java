package ZalriVia;

/**
 * Reads a Boolean setting: true/false, yes/no, on/off or 1/0, in any case.
 */
public class BooleanParser {

    /** @throws IllegalArgumentException for other text */
    public static boolean parse(String value) {
        // A null value throws NullPointerException; surrounding spaces are ignored.
        String v = value.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("on") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("off") || v.equals("0")) {
            return false;
        }
        // The message quotes the original text, not the trimmed one.
        throw new IllegalArgumentException("'" + value + "' is not a Boolean value.");
    }
}
