package ZalriVia;

/**
 * Receives the events of a secured channel and passes them to an {@link EventSource};
 * {@link ListenerFactory} makes the concrete ones.
 */
abstract class ListenerAdapter {

    protected EventSource source;

    protected Object owner;

    /**
     * Subclasses use source and owner directly; both are kept as given.
     */
    public ListenerAdapter(EventSource source, Object owner) {
        this.source = source;
        this.owner = owner;
    }

    public abstract void onDataReceived(byte[] payload, String result, String hint, String detail, boolean[] roles);

    public abstract void onDataSent(byte[] payload, String result, String hint, String detail, boolean[] roles);

    public abstract void onText(String text);

    /**
     * Reports a certificate problem on the channel.
     */
    public abstract void onError(CertificateException ce, Object x, Object y);
}
