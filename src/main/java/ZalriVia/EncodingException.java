/*
 * Reports an encoding or decoding failure as a numeric code and message, optionally wrapping the
 * underlying cause, each constructor handing its arguments unchanged to DerException.
 */
package ZalriVia;

/**
 * Unchecked error while encoding or decoding a value.
 */
@SuppressWarnings("serial")
public class EncodingException extends DerException {

    public EncodingException(int code, String message) {
        super(code, message);
    }

    public EncodingException(Throwable cause) {
        super(cause);
    }

    public EncodingException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
