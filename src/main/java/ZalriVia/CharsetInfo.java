package ZalriVia;

/**
 * A character set of the wire protocol, with the Java charset name that encodes it.
 */
class CharsetInfo {

    /**
     * Fixed when the object is built.
     */
    private final String encoding;

    CharsetInfo(String encoding) {
        this.encoding = encoding;
    }

    /** Java charset name, such as "UTF-8". */
    public String getEncoding() {
        return encoding;
    }
}
