package ZalriVia;

/**
 * Unchecked error of a hash, or of the cipher classes written with this name (Rc2ParamFactory); not the JDK's
 * checked exception of the same name.
 */
@SuppressWarnings("serial")
public class DigestException extends CryptoException {

    /**
     * Keeps only the message, with no cause.
     */
    public DigestException(String message) {
        super(message);
    }
}
