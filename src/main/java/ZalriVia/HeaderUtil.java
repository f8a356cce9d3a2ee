package ZalriVia;

/**
 * Splits an HTTP header line ("Name: value") into its name and its value.
 */
class HeaderUtil {

    /**
     * Only static helpers; no instances are made.
     */
    private HeaderUtil() {
    }

    /** The text before the first colon, trimmed; the whole line, trimmed, when there is no colon. */
    public static String headerName(String line) {
        int colon = line.indexOf(':');
        // Only the first colon splits the line: "Host: a:80" gives the name "Host" and the value
        // "a:80".
        return (colon < 0 ? line : line.substring(0, colon)).trim();
    }

    /** The text after the first colon, trimmed; "" when there is no colon. */
    public static String headerValue(String line) {
        int colon = line.indexOf(':');
        return colon < 0 ? "" : line.substring(colon + 1).trim();
    }
}
