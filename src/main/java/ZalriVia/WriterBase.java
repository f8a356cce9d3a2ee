package ZalriVia;

/**
 * A named value that writes itself as one DER field.
 */
abstract class WriterBase {

    /** Label of the field. */
    protected String name;
    protected int version;

    /**
     * Appends this field to writer in DER; failures come as CertificateException.
     */
    public abstract void write(ValueWriter writer) throws CertificateException;
}
