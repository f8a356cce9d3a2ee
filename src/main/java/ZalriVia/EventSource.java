package ZalriVia;

/**
 * The component a {@link ListenerAdapter} reports to: data passing through a secured channel,
 * text, and certificate errors.
 */
interface EventSource {

    /** Data with the channel's status texts; the receiver may set accept[0]. */
    void fireData(byte[] data, String status, String hint, String detail, boolean[] accept);

    void fireText(String text);

    void fireError(CertificateException error, Object x, Object y);
}
