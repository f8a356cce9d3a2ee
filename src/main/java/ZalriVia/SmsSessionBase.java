package ZalriVia;

import java.io.IOException;
import java.net.Socket;

/**
 * Base of a session on one socket, over {@link Connection}: the session options a server copies
 * into it under its own names, text and byte sending, and closing. The subclass runs the session
 * in {@link #process}. A client session waits for its answers with {@link #resetInput},
 * {@link #pollInput} and {@link #endRequest}, and hears the Connection's events through the hooks
 * {@link #processInput}, {@link #onConnectionInfo}, {@link #onStatus}, {@link #onDisconnect},
 * {@link #onReady} and {@link #onFailure}.
 */
public abstract class SmsSessionBase extends Connection {

    /** Whether the session has started on its socket; false before its thread starts it. */
    private boolean active = false;

    /** Set by close or abort; a session not started yet then never starts. */
    protected boolean closing = false;

    private int sslAuthMode = 0;

    private int sslSecurityFlags = 0;

    private String certStore = "";

    private String certStorePassword = "";

    private String certStoreType = "";

    private String certSubject = "";

    protected static final byte[] EMPTY_BYTES = emptyBytes;

    /**
     * An error reported while a request waits for its answer; {@link #pollInput} throws it, and
     * null clears it.
     */
    protected DerException pendingError = null;

    /** When the running request started (ms), 0 when none runs. */
    private long requestStart = 0L;

    /** Pieces of data received; {@link #pollInput} does not wait when one came since its last call. */
    private int inputCount = 0;

    /**
     * The inputCount seen by the last pollInput; when they are equal, nothing has arrived since
     * then.
     */
    private int polledCount = 0;

    /**
     * A client session, which connects out.
     *
     * @param listener the Connection's event listener, or null.
     * @param owner the owner object.
     */
    protected SmsSessionBase(Object listener, Object owner) {
        super(listener, owner);
    }

    /**
     * @param listener the Connection's event listener, or null.
     * @param socket an accepted socket, or null to connect out.
     * @param owner the owner object.
     */
    protected SmsSessionBase(Object listener, Socket socket, Object owner) {
        super(listener, socket, owner);
    }

    /**
     * Runs the session: with untilDone, starts it and handles its events until it has ended;
     * otherwise handles the events that are pending. With abort, the connection is aborted first.
     * This one serves a client session, which is started by connecting.
     */
    public void process(boolean untilDone, boolean abort) {
        if (abort) {
            abort();
        }
        synchronized (lock) {
            // Runs at least once, so a call without untilDone still handles the pending events.
            do {
                doEvents();
            } while (untilDone && isConnected());
        }
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean value) {
        active = value;
    }

    /** Operation timeout, in seconds; 0 for none. */
    public void setSocketTimeout(int seconds) {
        setTimeout(seconds);
    }

    /** The EOL that received data is cut at (it is not handed on); empty for none. */
    public void setDataBuffer(byte[] eol) {
        setInputBuffer(eol);
    }

    /** Sends each write at once (TCP_NODELAY). */
    public void setAutoFlush(boolean value) {
        setTcpNoDelay(value);
    }

    /** Longest line handed on in one piece; without an EOL, the largest piece. */
    public void setLineLengthLimit(int value) {
        setMaxLineLength(value);
    }

    public void setKeepAlive(boolean value) {
        setTcpKeepAlive(value);
    }

    public void setSendBufferSize(int value) {
        setOutBufferSize(value);
    }

    public void setReceiveBufferSize(int value) {
        setInBufferSize(value);
    }

    /** With true, received data is left unread until the session is resumed. */
    public void setStopped(boolean value) {
        // Stopped is the opposite of the Connection's UseKeepAlive setting.
        setUseKeepAlive(!value);
    }

    /** The key store that the certificate is loaded from when none is set with {@link #setSslCert}. */
    public void setCertStore(String value) {
        certStore = TextUtil.nullToEmpty(value);
    }

    public void setCertStorePassword(String value) {
        certStorePassword = TextUtil.nullToEmpty(value);
    }

    public void setCertStoreType(String value) {
        certStoreType = TextUtil.nullToEmpty(value);
    }

    public void setCertSubject(String value) {
        certSubject = TextUtil.nullToEmpty(value);
    }

    /** The certificate, with private key, this side presents in a TLS handshake. */
    public void setSslCert(SslCertificate cert) {
        setClientCertificate(cert);
    }

    /** Bit 1 accepts any certificate the peer presents. */
    public void setSslSecurityFlags(int value) {
        sslSecurityFlags = value;
        // Only bit 1 is acted on here; the other bits are just kept.
        setAcceptAnyServerCert((value & 1) != 0);
    }

    /** 0 or 1: TLS at once; 2: not until asked; 3: no TLS. */
    public void setSslStartMode(int value) {
        setSslMode(value);
    }

    /** Server mode: 0 asks the client for no certificate, other values ask for one. */
    public void setSslAuthMode(int value) {
        sslAuthMode = value;
    }

    /** In server mode, whether the handshake asks for the client's certificate. */
    @Override
    public boolean isSslExtraOption() {
        return sslAuthMode != 0;
    }

    /**
     * Loads the certificate from the store set on the session, when TLS is on and none is set.
     *
     * @throws DerException 281 when the store cannot give one.
     */
    protected void loadCertificate() throws DerException {
        // Does nothing with no TLS (mode 3), with a certificate already set, or with no store
        // named, so a certificate given to setSslCert wins.
        if (getSslMode() != 3 && getClientCertificate() == null && certStore.length() > 0) {
            setClientCertificate(SslCertificate.fromStore(certStoreType, certStore, certStorePassword, certSubject));
        }
    }

    /** Sends the text in the session's charset. */
    public void sendText(String text) throws DerException {
        sendData(charset.toBytes(text));
    }

    /**
     * Closes the connection; the close is reported as an event. With wait, returns once it is
     * closed.
     */
    public void close(boolean wait) throws DerException {
        synchronized (lock) {
            closing = true;
            // If the session is not active, it is only marked as closing, so it never starts.
            if (active) {
                connectOrDisconnect(false, wait);
            }
        }
    }

    /** Closes the connection at once, with a reset: unsent data is dropped. */
    public void abort() {
        synchronized (lock) {
            Socket s = socketHandler.getSocket();
            try {
                if (s != null) {
                    // A linger time of 0 makes the close send a reset, so unsent data is dropped.
                    s.setSoLinger(true, 0);
                }
            } catch (IOException e) {
                // The socket is closed below all the same.
            }
            closing = true;
            if (active) {
                disconnectQuietly();
            }
        }
    }

    /** Sets the listener that hears the session's events (the Connection's listener). */
    public void setListener(Object listener) {
        setProxyOwner(listener);
    }

    /** Starts a request: drops an error left from before and starts the request's Timeout. */
    protected void resetInput() {
        synchronized (lock) {
            pendingError = null;
            requestStart = System.currentTimeMillis();
        }
    }

    /** Ends the request that {@link #resetInput} started. */
    protected void endRequest() {
        // Once requestStart is 0, pollInput no longer checks the Timeout.
        requestStart = 0L;
    }

    /**
     * One step of a request waiting for its answer: lets the socket's events run (the received
     * data reaches {@link #processInput}), unless data came since the last step.
     *
     * @throws DerException the error reported meanwhile; 301 once the request has run longer than
     *     Timeout; the connection's error, or 32000, when not connected.
     */
    protected void pollInput() throws DerException {
        synchronized (lock) {
            // Events are run only when no error is waiting and no data came since the last step,
            // so results already received are taken without waiting.
            if (pendingError == null && polledCount == inputCount) {
                if (!isConnected()) {
                    // The connection's own error is preferred; 32000 is used only when there is
                    // none.
                    throw lastError == null ? new DerException(32000, "Connection closed.") : lastError;
                }
                doEvents();
            }
            // Also counts data that arrived during doEvents, so the next step waits for new data.
            polledCount = inputCount;
            DerException e = pendingError;
            if (e != null) {
                // Cleared before it is thrown, so each error reaches the request only once.
                pendingError = null;
                throw e;
            }
            // Timeout is in seconds, so 30 allows 30000 ms; requestStart is cleared so a request
            // times out only once.
            if (requestStart != 0L && timeout > 0 && System.currentTimeMillis() - requestStart > timeout * 1000L) {
                requestStart = 0L;
                throw new DerException(301, "Timeout.");
            }
        }
    }

    /**
     * Keeps the error for the waiting request (null clears it) and reports it to the listeners.
     */
    @Override
    void reportError(DerException e) {
        synchronized (lock) {
            // Kept under the lock and the lock's waiters woken, so a request waiting there sees
            // the error.
            pendingError = e;
            ArrayUtil.wakeAll(lock);
        }
        // Null only clears the pending error; nothing is reported.
        if (e != null) {
            super.reportError(e);
        }
    }

    @Override
    public void fireDataIn(byte[] data, boolean eol) {
        // Counted before the hook runs, so pollInput sees the data even if the hook throws.
        inputCount++;
        processInput(data, eol);
    }

    /** Hook: data received. By default the Connection's listener hears it. */
    public void processInput(byte[] data, boolean eol) {
        // The hook defaults call the superclass's fire method, not this class's override, which
        // would send the event back into the hook without end.
        super.fireDataIn(data, eol);
    }

    @Override
    public void fireConnectionStatus(String status, int code, String description, String source) {
        onConnectionInfo(status, code, description, source);
    }

    /** Hook: a step of the connection. By default the Connection's listener hears it. */
    public void onConnectionInfo(String status, int code, String description, String source) {
        super.fireConnectionStatus(status, code, description, source);
    }

    @Override
    public void fireConnected(int code, String description) {
        onStatus(code, description);
    }

    /** Hook: connected (code 0) or failed to. By default the Connection's listener hears it. */
    public void onStatus(int code, String description) {
        super.fireConnected(code, description);
    }

    @Override
    public void fireDisconnected(int code, String description) {
        onDisconnect(code, description);
    }

    /** Hook: disconnected. By default the Connection's listener hears it. */
    public void onDisconnect(int code, String description) {
        super.fireDisconnected(code, description);
    }

    @Override
    public void fireReadyToSend() {
        onReady();
    }

    /** Hook: ready to send. By default the Connection's listener hears it. */
    public void onReady() {
        super.fireReadyToSend();
    }

    @Override
    public void fireError(int code, String description) {
        onFailure(code, description);
    }

    /** Hook: an error. By default the Connection's listener hears it. */
    public void onFailure(int code, String description) {
        super.fireError(code, description);
    }
}
