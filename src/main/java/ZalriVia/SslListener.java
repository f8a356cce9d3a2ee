package ZalriVia;

/**
 * TLS events of a {@link ConnectionServer}'s connections. A server whose event handler also
 * implements this interface runs its TLS sessions in server mode.
 */
public interface SslListener {

    /** A message of a connection's TLS layer (handshake results). */
    public void onSslMessage(String connectionId, String message);

    /**
     * A client presented a certificate (DER). accept[0] tells whether it is trusted so far; the
     * listener may change it, and a false refuses the client.
     */
    public void onSslRequest(String connectionId, byte[] certificate, String host, String protocol, String status,
            boolean[] accept);
}
