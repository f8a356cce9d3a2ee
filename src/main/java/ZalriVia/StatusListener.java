package ZalriVia;

/**
 * Receives a connection's log messages and server certificates; a connection asks it before its
 * parent listener.
 */
interface StatusListener {

    /** Called when a connection starts, so state kept from an earlier one can be dropped. */
    void reset();

    /**
     * Each log message of the connection; the connection asks this listener before its parent.
     */
    void onMessage(String message);

    /**
     * A server certificate during a TLS handshake; setting accept[0] accepts it.
     */
    void onSslServerAuthentication(byte[] certificate, String host, String protocol, String status, boolean[] accept);
}
