package ZalriVia;

/**
 * Unchecked error of the crypto classes: an unknown algorithm, a wrong key, IV, length or padding, or a failure of
 * the JCE object underneath.
 */
@SuppressWarnings("serial")
public class CryptoException extends DerException {

    public CryptoException(String message) {
        // Code 0: crypto errors carry no DerException code of their own.
        super(0, message);
    }

    public CryptoException(String message, Throwable cause) {
        super(cause, 0, message);
    }
}
