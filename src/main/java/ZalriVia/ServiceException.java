package ZalriVia;

/**
 * An error reported by a service call, with a numeric code where the service gives one.
 */
@SuppressWarnings("serial")
public class ServiceException extends ODataException {

    private int code;

    /**
     * Only this constructor sets the code; the other two leave it at 0.
     */
    public ServiceException(int code, String message) {
        super("", message);
        this.code = code;
    }

    public ServiceException(String source, String message) {
        super(source, message);
    }

    public ServiceException(String message) {
        super("", message);
    }

    /**
     * 0 when the service gave no code.
     */
    public int getCode() {
        return code;
    }
}
