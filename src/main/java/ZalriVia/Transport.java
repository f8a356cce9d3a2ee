package ZalriVia;

import java.net.Socket;

/**
 * Base of a protocol engine that runs over one {@link Connection} (SSH's packet layer). It adds
 * what such an engine needs from the socket: received data handed to {@link #onDataReceived},
 * line reads for a text preamble, data acceptance held off until the engine is ready for it (the
 * socket is not read meanwhile, so nothing is lost), a wait on the shared lock for the reader
 * thread's signal, the connect operation's timer, and hooks for the connection's events.
 * <p>
 * Once the session has started, an error in the received data ends it: the connection is closed
 * and the error is thrown to the caller waiting in {@link #waitForSignal()}.
 */
abstract class Transport extends Connection {

    /** The line terminator of the text lines read by {@link #readLine(int)}. */
    protected static final byte[] defaultLineTerminator = crlf;

    /** When set, algorithms that FIPS 140 does not allow are refused. */
    protected boolean fipsMode = false;

    /**
     * Read in handleError while the lock is held.
     */
    private boolean sessionStarted = false;

    /** The zlib level, 0 to 9, for an engine that compresses. */
    private int compressionLevel = 6;

    /** The JCE provider (or its name) of the engine's keys; null for the default. */
    private Object keyProvider = null;

    protected Transport(Object listener, Socket socket, Object owner) {
        super(listener, socket, owner);
    }

    /** Sets the object that hears the events; the subclass picks the listener types it knows. */
    public void setListener(Object listener) {
        setProxyOwner(listener);
    }

    /** With true, received data is handed on line by line instead of as it arrives. */
    public void setTextMode(boolean value) {
        setSingleLineMode(value);
    }

    /** The largest piece of received data handed on at once. */
    public void setBufferSize(int value) {
        setMaxLineLength(value);
    }

    public int getBlockSizeSetting() {
        return getMaxLineLength();
    }

    /** With true, the text read and sent maps bytes and characters one to one (ISO-8859-1). */
    public void setBinaryTransfer(boolean value) {
        // Replaces any charset set earlier; setCharset does the same, and the last call wins.
        charset = new TextEncoder(value ? "ISO-8859-1" : "UTF-8");
    }

    /** The charset of the text read and sent; "" for UTF-8. */
    public void setCharset(String name) {
        // An unknown name throws DerException 202 from TextEncoder, and the current charset stays.
        charset = new TextEncoder(TextUtil.isEmpty(name) ? "UTF-8" : name);
    }

    /**
     * Turns the reading of the socket on or off. While off, received data waits in the socket
     * until it is turned on again.
     */
    public void setAcceptData(boolean value) {
        setUseKeepAlive(value);
    }

    /** Sets the operation timeout of the connection, in seconds. */
    protected void applyTimeout(int value) {
        super.setTimeout(value);
    }

    /** The address of the remote host: the socket's while connected, else the host name's. */
    public String getRemoteHostIp() {
        Socket s = socketHandler.getSocket();
        if (s != null) {
            return ArrayUtil.getHost(s);
        }
        return ArrayUtil.resolveHost(getRemoteHost(), isUseIPv6());
    }

    /** The port the remote port starts at. */
    protected void setDefaultPort(int port) {
        setRemotePort(port);
    }

    public void setCompressionLevel(int value) {
        compressionLevel = value;
    }

    public void setKeyProvider(Object value) {
        keyProvider = value;
    }

    /** With true, an error in the received data closes the connection (see the class comment). */
    protected void setSessionStarted(boolean value) {
        sessionStarted = value;
    }

    /** Sets the TCP options of the next connect: TCP_NODELAY and SO_KEEPALIVE. */
    protected void setupTransport(boolean noDelay, boolean keepAlive) {
        setTcpNoDelay(noDelay);
        setTcpKeepAlive(keepAlive);
    }

    /** Starts the timer that bounds the whole connect operation by the Timeout. */
    protected void startConnection() {
        // A timeout of 0 or less starts no timer, so the connect is bounded only by the socket.
        if (timeout > 0) {
            startTimeout();
        }
    }

    /** Ends the connect operation's timer. */
    protected void finishConnect() {
        // The timer is cleared before handleTimeout runs, so it stays off whatever that call does.
        timeoutStart = 0L;
        if (timedOut) {
            handleTimeout();
        }
    }

    /**
     * Connects the socket and waits until it is connected. Reading stays off until the engine
     * turns it on.
     */
    protected void openConnection() {
        // Reading is turned off before connecting, so nothing the server sends early is handed on
        // before the engine is ready.
        setAcceptData(false);
        connectOrDisconnect(true, true);
    }

    /** Drops the line settings of an earlier session: data comes as it arrives, without EOL. */
    protected void resetConnectionState() {
        setSingleLineMode(false);
        // An empty terminator hands data on as it arrives.
        setLineTerminator(emptyBytes);
    }

    /**
     * Closes the connection.
     *
     * @param wait with true, returns once it is closed.
     * @param raiseErrors with true, an error in closing is thrown; otherwise it is dropped.
     */
    protected void closeConnection(boolean wait, boolean raiseErrors) {
        try {
            connectOrDisconnect(false, wait);
        } catch (DerException e) {
            if (raiseErrors) {
                throw e;
            }
        }
    }

    /** The EOL that lines end at; empty to hand data on as it arrives. */
    protected void setLineTerminator(byte[] eol) {
        setInputBuffer(eol);
    }

    /**
     * Reads the next line (without its terminator) in single line mode, or the first maxLength
     * bytes of a longer one. The data after it stays unread until reading is turned on again.
     */
    protected String readLine(int maxLength) {
        return readWithTimeout(maxLength);
    }

    /**
     * Waits, releasing the lock, until another thread signals it or a short time has passed.
     *
     * @throws DerException 301 when the operation's timer has run out, or the error that ended
     *     the session while waiting.
     */
    protected void waitForSignal() {
        doEvents();
    }

    /** Compares two setting values ignoring case: 0 when equal. */
    protected static int compareValues(String a, String b) {
        // Negative when a sorts first, positive when b does; a null a throws NullPointerException.
        return a.compareToIgnoreCase(b);
    }

    /**
     * A fault in the received data: reported, and once the session has started, kept as the last
     * error and the connection closed.
     */
    @Override
    void handleError(DerException e) {
        // The error is recorded and the waiters woken under one lock, so a thread leaving
        // waitForSignal sees the error that ended the session.
        synchronized (lock) {
            // Before the session starts, Connection handles the error its own way.
            if (!sessionStarted) {
                super.handleError(e);
                return;
            }
            // Read before the error is recorded; without a connection there is nothing to report
            // or close.
            boolean connected = isConnected();
            setLastError(e);
            if (connected) {
                reportError(e);
                // Does not wait for the close while the lock is held, and drops any error from
                // closing so the recorded one is what the caller sees.
                closeConnection(false, false);
            }
            // Wakes the waiters even when nothing was connected, so they still see the error.
            ArrayUtil.wakeAll(lock);
        }
    }

    /** Gets or sets a setting by name; the names the engine does not know go to Connection. */
    protected String getOrSetOption(ConfigProperty prp) {
        // Subclasses override this one; calling handleConfig from an override would loop back
        // here.
        return super.handleConfig(prp);
    }

    @Override
    protected String handleConfig(ConfigProperty prp) {
        // Routed through getOrSetOption, whose default ends in Connection's handleConfig.
        return getOrSetOption(prp);
    }

    @Override
    public void fireDataIn(byte[] data, boolean eom) {
        // Each fire* goes to its on* hook, and the default hook calls Connection's fire*, not this
        // one, so there is no loop. An override that calls this fireDataIn from onDataReceived
        // would loop.
        onDataReceived(data, eom);
    }

    @Override
    public void fireConnectionStatus(String event, int code, String description, String source) {
        onConnectionStatus(event, code, description, source);
    }

    @Override
    public void fireDisconnected(int code, String description) {
        onDisconnected(code, description);
    }

    @Override
    public void fireError(int code, String description) {
        onError(code, description);
    }

    /** Received data; by default passed to the connection's listener. */
    public void onDataReceived(byte[] data, boolean eom) {
        super.fireDataIn(data, eom);
    }

    public void onConnectionStatus(String event, int code, String description, String source) {
        super.fireConnectionStatus(event, code, description, source);
    }

    public void onDisconnected(int code, String description) {
        super.fireDisconnected(code, description);
    }

    public void onError(int code, String description) {
        super.fireError(code, description);
    }

    /** The remote end announced that it closes the session, with its reason code. */
    public void onDisconnectNotice(int reasonCode, String description) {
    }
}
