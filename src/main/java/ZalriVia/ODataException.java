package ZalriVia;

/**
 * Unchecked exception of the library's components: the source names the component that raised it.
 */
@SuppressWarnings("serial")
public class ODataException extends RuntimeException {

    private String source;

    /**
     * source is kept as given, null included, and getSource returns it unchanged.
     */
    public ODataException(String source, String message) {
        super(message);
        this.source = source;
    }

    /** Returns the name of the component that raised this exception. */
    public String getSource() {
        return source;
    }
}
