package ZalriVia;

/**
 * Unchecked error of the calendar and key-data code.
 */
@SuppressWarnings("serial")
public class IcalException extends DerException {

    public IcalException(int code, String message) {
        super(code, message);
    }

    public IcalException(Throwable cause) {
        super(cause);
    }

    /**
     * Carries the underlying failure together with a code and message.
     */
    public IcalException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
