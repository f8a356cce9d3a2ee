package ZalriVia;

/**
 * Unchecked error in certificate loading, lookup or encoding; not the JDK's checked exception of the same name.
 */
@SuppressWarnings("serial")
public class CertificateException extends DerException {

    public CertificateException(int code, String message) {
        super(code, message);
    }

    public CertificateException(String message) {
        super(0, message);
    }

    public CertificateException(Throwable cause) {
        super(cause);
    }

    public CertificateException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
