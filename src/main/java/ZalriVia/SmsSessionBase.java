package ZalriVia;

import java.io.IOException;
import java.net.Socket;

/**
 * Base of a session on one socket, over {@link Connection}: the session options a server copies
 * into it under its own names, text and byte sending, and closing. The subclass runs the session
 * in {@link #process}.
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
     */
    public abstract void process(boolean untilDone, boolean abort);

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
}
