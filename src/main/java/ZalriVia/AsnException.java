package ZalriVia;

/**
 * Unchecked error in ASN.1 parameter encoding or decoding.
 */
@SuppressWarnings("serial")
public class AsnException extends DerException {

    /**
     * Asn1Reader raises this with codes 440 and 450 to 453.
     */
    public AsnException(int code, String message) {
        super(code, message);
    }

    public AsnException(Throwable cause) {
        super(cause);
    }

    public AsnException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
