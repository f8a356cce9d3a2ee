package ZalriVia;

/**
 * The adapter {@link ListenerFactory} tries first.
 */
abstract class PreferredListenerAdapter extends ListenerAdapter {

    /**
     * Source and owner go unchanged to ListenerAdapter.
     */
    public PreferredListenerAdapter(EventSource source, Object owner) {
        super(source, owner);
    }
}
