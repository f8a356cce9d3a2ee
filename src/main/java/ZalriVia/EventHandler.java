package ZalriVia;

/**
 * Events of a {@link ConnectionServer}: each names the connection by the ID the server gave it.
 */
public interface EventHandler {

    /**
     * A client has connected. Setting accept[0] to false refuses it; it starts true while the
     * server is below its MaxConnections.
     */
    public void onAccept(String remoteAddress, int remotePort, boolean[] accept);

    /** Data arrived; eol is true when it ends a line (or record) of the connection's EOL. */
    public void onData(String connectionId, byte[] data, boolean eol);

    /** The connection closed; code 0 is an orderly close. */
    public void onClosed(String connectionId, int code, String description);

    /** The connection failed and is dropped. */
    public void onFailed(String connectionId, int code, String description);

    /** An error, of a connection or of the server (ID "0"); the description starts with the ID. */
    public void onError(String connectionId, int code, String description);

    /** The connection's session has ended and the ID is free. */
    public void onDone(String connectionId);
}
