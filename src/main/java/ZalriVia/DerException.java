package ZalriVia;

/**
 * The library's coded exception, unchecked.
 */
@SuppressWarnings("serial")
public class DerException extends RuntimeException {

    private int code;

    public DerException(int code, String message) {
        super(message);
        this.code = code;
    }

    /** Wraps a cause; a DerException cause lends its code. */
    public DerException(Throwable cause) {
        // The code comes from a DerException cause, else it is 0. The message comes from describe.
        this(cause, cause instanceof DerException ? ((DerException) cause).getCode() : 0, describe(cause));
    }

    public DerException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** Returns the message of t, or its class name when it has none. */
    public static String describe(Throwable t) {
        // The message is never null. A null t throws NullPointerException.
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }
}
