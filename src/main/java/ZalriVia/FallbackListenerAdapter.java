package ZalriVia;

/**
 * The adapter {@link ListenerFactory} makes when the preferred one cannot be made.
 */
abstract class FallbackListenerAdapter extends ListenerAdapter {

    public FallbackListenerAdapter(EventSource source, Object owner) {
        super(source, owner);
    }
}
