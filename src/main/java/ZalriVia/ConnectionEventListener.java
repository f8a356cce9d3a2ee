package ZalriVia;

/**
 * Events of a {@link Connection}. Codes are 0 with "OK" on success, otherwise a
 * {@link DerException} code and its message.
 */
public interface ConnectionEventListener {

    void onConnected(int code, String description);

    /**
     * A status step named by event; code and description follow the rule above.
     */
    void onConnectionStatus(String event, int code, String description);

    /**
     * Received data; eom is true when the piece ends a line (line mode, or an EOL is set) or a
     * record.
     */
    void onDataIn(byte[] data, boolean eom);

    void onError(int code, String description);

    /** The connection can take data to send. */
    void onReadyToSend();

    void onDisconnected(int code, String description);
}
