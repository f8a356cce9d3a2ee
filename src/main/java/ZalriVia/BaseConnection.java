package ZalriVia;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Base of a server component: a listening socket on LocalHost/LocalPort whose thread accepts
 * clients and hands each socket to {@link #acceptSocket}, the options the subclass copies into the
 * session of each client, and the certificate a TLS server presents, loaded from a PKCS12 or JKS
 * store.
 */
public abstract class BaseConnection extends ComponentBase {

    /** The default EOL of new sessions: none, so data is handed on as it arrives. */
    protected static final byte[] DEFAULT_BUFFER = new byte[0];

    /** SSL start mode 3: plain TCP, no certificate needed. */
    private static final int NO_SSL = 3;

    /** Longest wait of {@link #processEvents()} and of a paused accept loop, in ms. */
    private static final int WAIT_SLICE = 100;

    /**
     * Once true, setListening(true) fails with 211. Only dispose(true) sets it.
     */
    protected boolean disposed = false;

    /** Whether the component makes connections of its own. */
    protected boolean outgoing = true;

    /** Whether the component takes connections: {@link #setListening} refuses to listen when false. */
    protected boolean incoming = false;

    /** Whether the sessions report TLS events (messages, client certificates). */
    protected boolean sslEventsEnabled = false;

    /**
     * True after loadCertificate or a non-null setSslCert; a new CertStore clears it.
     */
    protected boolean certificateLoaded = false;

    /** Whether the accept thread and the session threads are daemon threads. */
    protected boolean daemonThreads = true;

    private String localHost = "";

    private int localPort = 0;

    /** SO_TIMEOUT of the listening socket, in ms: the accept loop wakes this often; 0 for never. */
    private int socketTimeout = 0;

    private int receiveBufferSize = 0;

    private int sendBufferSize = 0;

    private boolean keepAlive = false;

    private int keepAliveTime = 0;

    private int keepAliveInterval = 0;

    private boolean linger = true;

    private boolean sslClientMode = true;

    private String sslProvider = "";

    private int sslCipherStrength = 0;

    private int sslEnabledProtocols = 0;

    private String sslEnabledCipherSuites = "";

    private int sslSecurityFlags = 0;

    private int sslStartMode = NO_SSL;

    private int sslAuthMode = 0;

    private String certStore = "";

    private String certStorePassword = "";

    private String certStoreType = "PKCS12";

    private String certSubject = "";

    private SslCertificate sslCert = null;

    private ServerSocket serverSocket = null;

    /**
     * @param eventHandler the subclass's event listener; the subclass keeps it.
     * @param comp the owner object.
     */
    protected BaseConnection(Object eventHandler, Object comp) {
        // Only the owner goes to the base class; the event handler is not kept here.
        super(comp);
    }

    /** Whether new sessions start with reading paused. */
    public abstract void setStopped(boolean value);

    public abstract boolean isStopped();

    /**
     * Takes an accepted client. Called on the accept thread, holding the lock.
     *
     * @return false to refuse the client: its socket is then closed.
     */
    protected abstract boolean acceptSocket(Socket socket) throws DerException;

    /** A fault of the server itself, such as a failed accept. */
    public abstract void onError(int code, String description);

    /** Whether the accept loop may take another client now; while false, clients wait unaccepted. */
    protected boolean canAccept() {
        return true;
    }

    /**
     * Starts or stops listening on LocalHost:LocalPort (port 0 picks a free one, which
     * {@link #getLocalPort()} then tells). Stopping leaves the sessions open.
     *
     * @throws DerException 10048 when the address cannot be bound.
     */
    public void setListening(boolean listen) throws DerException {
        // Starting and stopping hold the lock, as the accept loop does when it compares
        // serverSocket. A client is therefore never handed on while listening changes.
        synchronized (lock) {
            if (!listen) {
                if (serverSocket != null) {
                    try {
                        // Closing makes the accept thread's blocked accept fail. The loop then
                        // sees the socket closed and ends without reporting an error.
                        serverSocket.close();
                    } catch (IOException e) {
                        // The socket is dropped either way.
                    }
                    serverSocket = null;
                }
                return;
            }
            // Already listening, so nothing changes. Address or timeout settings made since then
            // wait for a stop and a new listen.
            if (serverSocket != null) {
                return;
            }
            // Checked after the two cases above. Stopping, and listening again while listening,
            // therefore still work on a disposed component.
            if (!incoming || disposed) {
                throw new DerException(211, "Action impossible in control's present state.");
            }
            ServerSocket s = null;
            try {
                s = new ServerSocket();
                // Set before bind, where it takes effect, so a port just released can be bound
                // again at once.
                s.setReuseAddress(true);
                // Set before bind, because a large receive buffer reaches accepted sockets only
                // when the listening socket has it first.
                if (receiveBufferSize > 0) {
                    // Accepted sockets take the listening socket's receive buffer.
                    s.setReceiveBufferSize(receiveBufferSize);
                }
                // With 0, accept blocks until a client comes or the socket closes. A positive
                // value makes it wake with SocketTimeoutException, which the loop skips.
                s.setSoTimeout(socketTimeout);
                // A null address binds the wildcard address, all local interfaces. A host name
                // that does not resolve fails here with 10048.
                InetAddress address = localHost.length() > 0 ? InetAddress.getByName(localHost) : null;
                s.bind(new InetSocketAddress(address, localPort));
            } catch (IOException e) {
                // s is null only when the constructor failed. Otherwise the half-set socket is
                // closed before the error goes out.
                if (s != null) {
                    close(s);
                }
                throw new DerException(e, 10048, "Cannot listen on " + localHost + ":" + localPort + ": "
                        + DerException.describe(e));
            }
            // Set before the thread starts, so the loop's serverSocket == listening check holds
            // for its first client.
            serverSocket = s;
            // Each thread serves only its own socket. After a stop and a new listen, the old
            // thread ends on its closed socket while a new one serves the new socket.
            final ServerSocket listening = s;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    acceptLoop(listening);
                }
            }, "Accept " + s.getLocalPort());
            t.setDaemon(daemonThreads);
            t.start();
        }
    }

    public boolean isListening() {
        return serverSocket != null;
    }

    /** Runs on the accept thread until the listening socket is closed. */
    private void acceptLoop(ServerSocket listening) {
        while (!listening.isClosed()) {
            // While the subclass refuses, waiting clients stay in the listen backlog. The 100 ms
            // wait lets the loop notice a close.
            if (!canAccept()) {
                ArrayUtil.waitOn(lock, WAIT_SLICE);
                continue;
            }
            Socket socket;
            try {
                // Accepts outside the lock, so setters and a stop are not held up while no client
                // comes.
                socket = listening.accept();
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                // An accept that fails because setListening(false) closed the socket is the normal
                // stop and is not reported.
                if (!listening.isClosed()) {
                    DerException failure = SocketHandler.socketError(e);
                    onError(failure.getCode(), "Accept failed: " + failure.getMessage());
                    // Any other failure closes the listening socket and ends this thread, so no
                    // new clients are accepted.
                    close(listening);
                }
                return;
            }
            boolean taken = false;
            try {
                synchronized (lock) {
                    // A client accepted just as listening stopped or restarted is refused here
                    // rather than handed on.
                    taken = serverSocket == listening && acceptSocket(socket);
                }
            } catch (DerException e) {
                // A failing acceptSocket is reported and the loop goes on. taken stays false, so
                // the client's socket is closed.
                onError(e.getCode(), e.getMessage());
            } catch (RuntimeException e) {
                onError(0, DerException.describe(e));
            }
            if (!taken) {
                close(socket);
            }
        }
    }

    /**
     * Anything that is not a Socket is taken to be a ServerSocket.
     */
    private static void close(Object socket) {
        try {
            if (socket instanceof Socket) {
                ((Socket) socket).close();
            } else {
                ((ServerSocket) socket).close();
            }
        } catch (IOException e) {
            // Closing is best effort.
        }
    }

    /**
     * Waits until a session reports on the lock (it wakes it when it ends), or a short while. A
     * caller that waits for the sessions calls this in its loop.
     */
    public void processEvents() {
        ArrayUtil.waitOn(lock, WAIT_SLICE);
    }

    /** Stops listening; the subclass closes its sessions first. The component is not used afterwards. */
    public void dispose(boolean dispose) {
        // Stopping comes first. dispose(false) only stops listening, and the component may listen
        // again.
        setListening(false);
        if (dispose) {
            disposed = true;
            releaseResources();
        }
    }

    @Override
    public void dispose() {
        dispose(true);
    }

    /**
     * Loads the certificate the TLS sessions present, from CertStore (a file of type CertStoreType,
     * "PKCS12" or "JKS", opened with CertStorePassword), the entry CertSubject names. A certificate
     * set with {@link #setSslCert} is kept.
     *
     * @throws DerException 281 when there is no store or it holds no matching key entry.
     */
    public void loadCertificate() throws DerException {
        synchronized (lock) {
            // A certificate already present, loaded or set, is kept. Setting CertStore clears it,
            // so the next call reads the store.
            if (sslCert == null) {
                if (certStore.length() == 0) {
                    throw new DerException(281, "A TLS server needs a certificate: CertStore is not set.");
                }
                sslCert = SslCertificate.fromStore(certStoreType, certStore, certStorePassword, certSubject);
            }
            // Set only after a load succeeds, so a failing fromStore leaves certificateLoaded as
            // it was.
            certificateLoaded = true;
        }
    }

    public String getLocalHost() {
        return localHost;
    }

    /** The address to listen on; empty for all of this machine's. Applies at the next listen. */
    public void setLocalHost(String value) {
        localHost = TextUtil.nullToEmpty(value);
    }

    /** The port listened on while listening, otherwise the one set. */
    public int getLocalPort() {
        // Read once, because another thread can stop listening between the check and the call.
        ServerSocket s = serverSocket;
        return s != null ? s.getLocalPort() : localPort;
    }

    /** The port to listen on; 0 for a free one. Applies at the next listen. */
    public void setLocalPort(int value) {
        localPort = value;
    }

    public void setSocketTimeout(int ms) {
        // Applies at the next listen; the listening socket keeps the timeout it was bound with.
        socketTimeout = ms;
    }

    public int getReceiveBufferSize() {
        return receiveBufferSize;
    }

    /** Receive buffer of the sockets, in bytes; 0 keeps the system's. */
    public void setReceiveBufferSize(int value) {
        receiveBufferSize = value;
    }

    public int getSendBufferSize() {
        return sendBufferSize;
    }

    /** Send buffer of the sessions' sockets, in bytes; 0 keeps the system's. */
    public void setSendBufferSize(int value) {
        sendBufferSize = value;
    }

    public boolean getKeepAlive() {
        return keepAlive;
    }

    /** TCP keep-alive on the sessions' sockets. */
    public void setKeepAlive(boolean value) {
        keepAlive = value;
    }

    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    /** Idle time before the first keep-alive probe, in ms; 0 for the system's. */
    public void setKeepAliveTime(int value) {
        keepAliveTime = value;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /** Time between keep-alive probes, in ms; 0 for the system's. */
    public void setKeepAliveInterval(int value) {
        keepAliveInterval = value;
    }

    public boolean getLinger() {
        return linger;
    }

    /** SO_LINGER of the sessions' sockets. */
    public void setLinger(boolean value) {
        linger = value;
    }

    public boolean getDefaultStopped() {
        return false;
    }

    public boolean getSslClientMode() {
        return sslClientMode;
    }

    public void setSslClientMode(boolean value) {
        sslClientMode = value;
    }

    public String getSslProvider() {
        return sslProvider;
    }

    /** The JCA provider of the sessions' TLS; empty or "*" for the JDK's choice. */
    public void setSslProvider(String value) {
        sslProvider = TextUtil.nullToEmpty(value);
    }

    public int getSslCipherStrength() {
        return sslCipherStrength;
    }

    /** Minimum bits of the sessions' cipher suites; 0 for any. */
    public void setSslCipherStrength(int value) {
        sslCipherStrength = value;
    }

    public int getSslEnabledProtocols() {
        return sslEnabledProtocols;
    }

    /** Allowed TLS protocols as the bit mask of {@link SslProvider#setEnabledProtocols}; 0 for the JDK's. */
    public void setSslEnabledProtocols(int value) {
        sslEnabledProtocols = value;
    }

    public String getSslEnabledCipherSuites() {
        return sslEnabledCipherSuites;
    }

    /** JSSE suite names, in order of preference; empty for the JDK's. */
    public void setSslEnabledCipherSuites(String value) {
        sslEnabledCipherSuites = TextUtil.nullToEmpty(value);
    }

    public int getSslSecurityFlags() {
        return sslSecurityFlags;
    }

    /** Bit 1 accepts any certificate a client presents. */
    public void setSslSecurityFlags(int value) {
        sslSecurityFlags = value;
    }

    public int getDefaultSslStartMode() {
        // Matches the initial sslStartMode: plain TCP.
        return NO_SSL;
    }

    public int getSslStartMode() {
        return sslStartMode;
    }

    /**
     * When the sessions negotiate TLS: 0 or 1 at once (implicit), 2 not until asked, 3 never.
     * Listening with a mode other than 3 loads the certificate.
     */
    public void setSslStartMode(int value) {
        sslStartMode = value;
    }

    public int getSslAuthMode() {
        return sslAuthMode;
    }

    /** 0: no client certificate; otherwise clients are asked for one, which the SslListener sees. */
    public void setSslAuthMode(int value) {
        sslAuthMode = value;
    }

    public String getCertStore() {
        return certStore;
    }

    /** Path of the key store holding the server's certificate and private key. */
    public void setCertStore(String value) {
        certStore = TextUtil.nullToEmpty(value);
        // A new store drops the certificate held, even one set with setSslCert, so the next load
        // reads the new store.
        certificateLoaded = false;
        sslCert = null;
    }

    public String getCertStorePassword() {
        return certStorePassword;
    }

    public void setCertStorePassword(String value) {
        // Unlike CertStore, changing the password, type or subject keeps a certificate already
        // loaded. Set CertStore again to reload.
        certStorePassword = TextUtil.nullToEmpty(value);
    }

    public String getCertStoreType() {
        return certStoreType;
    }

    /** A KeyStore type: "PKCS12" (the default) or "JKS". */
    public void setCertStoreType(String value) {
        certStoreType = TextUtil.nullToEmpty(value);
    }

    public String getCertSubject() {
        return certSubject;
    }

    /** Picks the store's entry: its alias, its subject or common name; empty or "*" for the first. */
    public void setCertSubject(String value) {
        certSubject = TextUtil.nullToEmpty(value);
    }

    public SslCertificate getSslCert() {
        return sslCert;
    }

    /** The certificate, with its private key, that TLS sessions present; instead of a store. */
    public void setSslCert(SslCertificate value) {
        sslCert = value;
        // Setting null clears both the certificate and the loaded flag, so the next load reads
        // CertStore.
        certificateLoaded = value != null;
    }
}
