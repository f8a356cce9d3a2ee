package ZalriVia;

/**
 * The connection an {@link HttpClientBase} sends its requests on: a {@link Connection} (so its
 * firewall, TLS and socket settings apply) whose received bytes collect in a buffer that the
 * engine reads lines and blocks from. Reads wait on the connection's lock, so the connection's
 * Timeout applies; its connection events go on to the engine's hooks.
 */
class HttpConnection extends Connection {

    private final HttpClientBase engine;

    /** Bytes received and not read yet. */
    private final PacketBuffer received = new PacketBuffer();

    private static final byte[] LF = {'\n'};

    HttpConnection(HttpClientBase engine) {
        // The engine receives this connection's events and the certificate check.
        super(null, null);
        this.engine = engine;
    }

    /** Runs on the socket's reading thread, holding the lock. */
    @Override
    public void fireDataIn(byte[] data, boolean eom) {
        received.append(data);
    }

    @Override
    public void fireConnected(int code, String description) {
        engine.onConnected(code, description);
    }

    @Override
    public void fireConnectionStatus(String event, int code, String description, String source) {
        engine.onConnectionStatus(event, code, description, source);
    }

    @Override
    public void fireDisconnected(int code, String description) {
        engine.onDisconnected(code, description);
    }

    @Override
    public void fireError(int code, String description) {
        engine.onError(code, description);
    }

    /** The connection judges the certificate first (SSLCert), then the engine's listeners may. */
    @Override
    void fireSslServerAuthentication(byte[] certificate, String host, String info, String status, boolean[] accept) {
        // The connection's own check runs first, so the engine's listeners see the accept flag it
        // set and may change it.
        super.fireSslServerAuthentication(certificate, host, info, status, accept);
        engine.fireServerAuthentication(certificate, host, info, status, accept);
    }

    /** Drops what was received and not read. */
    void clearReceived() {
        synchronized (lock) {
            received.clear();
        }
    }

    /** Whether bytes are waiting to be read. */
    boolean hasReceived() {
        synchronized (lock) {
            return received.length() > 0;
        }
    }

    /**
     * Waits for a line and returns it without its CR LF (read as ISO-8859-1); at the end of the
     * connection, what is left, or null when nothing is.
     */
    String readLine() throws DerException {
        synchronized (lock) {
            while (true) {
                int at = received.indexOf(LF);
                // Once disconnected, a last line without LF is still returned rather than lost.
                if (at >= 0 || !isConnected()) {
                    if (at < 0 && received.length() == 0) {
                        return null;
                    }
                    int end = at < 0 ? received.length() : at;
                    // Only a CR right before the LF is dropped, so a bare LF also ends a line:
                    // "ab\r\n" gives "ab", "ab\n" gives "ab".
                    int len = end > 0 && received.byteAt(end - 1) == '\r' ? end - 1 : end;
                    byte[] line = received.copyRange(0, len);
                    // The LF is consumed too; without one, the whole remainder is taken.
                    received.removeRange(0, at < 0 ? end : end + 1);
                    return TextUtil.decode(line, "ISO-8859-1");
                }
                // Loops until a LF arrives or the connection closes, so this call blocks the
                // caller meanwhile.
                doEvents();
            }
        }
    }

    /** Waits for data and returns at most max bytes of it; null at the end of the connection. */
    byte[] read(int max) throws DerException {
        synchronized (lock) {
            // Bytes still buffered after disconnect are returned before null is.
            while (received.length() == 0) {
                if (!isConnected()) {
                    return null;
                }
                doEvents();
            }
            int n = Math.min(max, received.length());
            byte[] data = received.copyRange(0, n);
            received.removeRange(0, n);
            return data;
        }
    }
}
