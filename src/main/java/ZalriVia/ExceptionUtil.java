package ZalriVia;

/**
 * Exception helpers; also the unchecked coded exception the key decoders throw.
 */
@SuppressWarnings("serial")
class ExceptionUtil extends DerException {

    public ExceptionUtil(int code, String message) {
        super(code, message);
    }

    /** Returns the message of t, or its class name when it has none. */
    public static String messageOf(Throwable t) {
        return DerException.describe(t);
    }
}
