package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Vector;

/**
 * Base of the FTP client, on its control connection (a {@link Connection}): connects in plain TCP
 * and starts or stops TLS when the client asks (AUTH, implicit TLS, CCC), sends commands, reads
 * the server's reply lines one at a time, and holds what the next transfer reads or writes (a
 * local file or streams) and the error its data connection left. Actions run between
 * {@link #beginOperation()} and {@link #endOperation()}; the thread that runs them is the event
 * thread, where the data connection's events are fired.
 */
abstract class BaseFtpClient extends Connection {

    /** The last line read from the server, without its CRLF. */
    protected String lastReply = "";

    /** The local file of the next transfer; empty when the streams are used. */
    protected String localFilePath = "";

    protected InputStream uploadStream = null;

    protected OutputStream downloadStream = null;

    /** Turns TCP keep-alive on for the control connection when it connects. */
    protected boolean keepAlive = false;

    /** The thread running the current action, or null between actions. */
    Thread eventThread = null;

    /** SSL start mode until one is set: 0 automatic, 1 implicit, 2 explicit, 3 none. */
    int sslStartModeDefault = 0;

    /** Length of one unit of Timeout, in ms. */
    long timeoutUnitMillis = 1000L;

    /** The expected sizes of uploads (0) and downloads (1). */
    TransferProgress[] transferInfo = {new TransferProgress(), new TransferProgress()};

    private int sslStartMode;

    private String sslCertName = "";

    private String trustedCa = "";

    private String trustedCaPath = "";

    /** The reply line being received. */
    private final PacketBuffer line = new PacketBuffer();

    /** Set when line holds a whole line. */
    private boolean lineReady = false;

    /** Set when a command was sent and its reply has not been read. */
    private boolean replyPending = false;

    /** The next sendRawBytes sends its last byte as urgent (TCP out-of-band) data. */
    private boolean urgentMode = false;

    /**
     * Kept by setPendingError until throwPendingError throws and clears it.
     */
    private DerException pendingError = null;

    /** Depth of nested actions. */
    private int operations = 0;

    protected BaseFtpClient(Object eventSink, Object owner) {
        super(eventSink, owner);
        // readLine takes data in one line at a time; turning line mode on must not stop it.
        setSingleLineModeEnabled(false);
        // TLS on the control channel starts and stops at the client's commands, never on connect;
        // closing it (CCC) must leave the TCP connection open.
        setSslMode(3);
        sslSocketFlag = false;
        // Runs first, since it sets the default the next line copies. An override runs before the
        // subclass's own field initializers.
        initSslStartMode();
        sslStartMode = sslStartModeDefault;
    }

    /** Takes the object that hears the client's events. */
    public void setListener(Object eventSink) {
        setProxyOwner(eventSink);
    }

    /** Closes the connection and releases the client; with force it does not wait for the close. */
    public void dispose(boolean force) {
        // force means no waiting for the close, hence the negation.
        disconnectAndClose(!force);
    }

    public void closeSession() throws DerException {
        closeConnection();
    }

    /** Closes the control connection at once, without QUIT. */
    void closeConnection() {
        disconnectQuietly();
    }

    /** Connects the control connection (plain TCP, waiting), or closes it and waits until it is closed. */
    public void connect(boolean connected) throws DerException {
        if (connected) {
            openConnection(true);
            return;
        }
        synchronized (lock) {
            // Cleared first, so a later readLine reports a plain close rather than a close before
            // the server replied.
            replyPending = false;
            connectOrDisconnect(false, true);
        }
    }

    /** Connects to RemoteHost:RemotePort in plain TCP; with wait, returns once connected. */
    void openConnection(boolean wait) throws DerException {
        synchronized (lock) {
            // A connection still in progress counts too. Both fail with 104 rather than dropping
            // the open one.
            if (isConnecting() || isConnected()) {
                throw new DerException(104, "Already connected. If you want to reconnect, close the current connection first.");
            }
            // Drops a partial or unread line from the last connection, so the first line read
            // comes from the new one.
            line.clear();
            lineReady = false;
            replyPending = false;
            // Nothing is read until a reply is awaited, so an implicit TLS start finds the socket
            // unread.
            setUseKeepAlive(false);
            // Only turns keep-alive on; false leaves the connection's setting as it is.
            if (keepAlive) {
                setTcpKeepAlive(true);
            }
            connectOrDisconnect(true, wait);
        }
    }

    /**
     * Starts a timer but, unlike Connection's, keeps the TLS state: the control channel's TLS
     * lasts from its AUTH (or implicit start) until CCC or the disconnect, across commands.
     */
    @Override
    void startTimeout() {
        // A nonzero timeoutStart marks a running timer; readLine and touchTimeout rely on that.
        timeoutStart = System.currentTimeMillis();
        timedOut = false;
    }

    /** Every wait of a blocking call goes through {@link #pause}. */
    @Override
    void waitFor(int ms) throws DerException {
        pause(ms);
    }

    /** Waits on the lock for up to millis ms. @throws DerException 301 when millis is 0 or less. */
    void pause(int millis) throws DerException {
        super.waitFor(millis);
    }

    /** Sets sslStartModeDefault, the SSL start mode of a new client. */
    void initSslStartMode() {
        sslStartModeDefault = 0;
    }

    /** An action starts on the calling thread, which becomes the event thread. Actions may nest. */
    void beginOperation() {
        synchronized (lock) {
            operations++;
            // The latest begin wins. A nested action on another thread moves events to that thread
            // until the outermost end.
            eventThread = ArrayUtil.currentThread();
        }
    }

    /** An action ended; after the outermost one, events fire on the thread that raises them. */
    void endOperation() {
        synchronized (lock) {
            // operations > 0 keeps an unmatched end from going below zero. Only the outermost end
            // clears eventThread.
            if (operations > 0 && --operations == 0) {
                eventThread = null;
            }
        }
    }

    /** Activity on the data connection: a running timer starts again. */
    void touchTimeout() {
        // 0 means no timer runs, and activity never starts one.
        if (timeoutStart != 0L) {
            timeoutStart = System.currentTimeMillis();
        }
    }

    /**
     * Reads the server's next line into lastReply. The wait ends after Timeout seconds without a
     * line, or sooner when data is moving on the data connection.
     *
     * @throws DerException 301 on timeout; 32000 (or the error that closed it) when the connection
     *     closes first.
     */
    void readLine() throws DerException {
        synchronized (lock) {
            // Uses a timer of its own only when Timeout is set and none is running. Inside an
            // action with its own timer, that timer keeps counting.
            boolean ownTimer = timeout > 0 && timeoutStart == 0L;
            if (ownTimer) {
                startTimeout();
            }
            try {
                while (!lineReady) {
                    // Checked only while no whole line is held, so a line received before a close
                    // is still returned.
                    if (!isConnected()) {
                        if (lastError != null) {
                            // The error that closed the connection is thrown in place of the
                            // generic 32000.
                            throw lastError;
                        }
                        throw new DerException(32000, replyPending ? "Connection closed before the server replied." : "Connection closed.");
                    }
                    // Resumes intake for this wait; fireDataIn pauses it again at the line end.
                    setUseKeepAlive(true);
                    doEvents();
                }
                // A line counts as activity. A running action timer restarts, so each reply gets
                // the full Timeout.
                touchTimeout();
            } finally {
                // Runs on every exit, and handleTimeout is called only for this method's own
                // timer. An exception it throws replaces one already under way.
                if (ownTimer) {
                    timeoutStart = 0L;
                    if (timedOut) {
                        handleTimeout();
                    }
                }
            }
            // The buffer is emptied before decoding, so the next read starts with an empty line.
            byte[] b = line.toByteArray();
            line.clear();
            lineReady = false;
            lastReply = decode(b, 0, b.length);
        }
    }

    /**
     * Collects the reply line; a whole line stops the intake until the next {@link #readLine()},
     * so nothing is read from the socket while a command (such as AUTH) changes what follows.
     */
    @Override
    public void fireDataIn(byte[] data, boolean eol) {
        // Appended before the end check, because the chunk carrying the line end is part of the
        // line.
        line.append(data);
        if (eol) {
            lineReady = true;
            // Keeps the bytes after this line unread until the next readLine.
            setUseKeepAlive(false);
        }
        // The base class still sees every chunk.
        super.fireDataIn(data, eol);
    }

    /** Turns a reply line's bytes into text, in the CodePage charset. */
    protected String decode(byte[] data, int offset, int length) {
        return charset.decode(data, offset, length);
    }

    /** Sends command text, encoded in the CodePage charset. */
    void sendBytes(String text) throws DerException {
        // Set before sending, so a close during or after the send reports that the reply never
        // came.
        replyPending = true;
        sendData(charset.toBytes(text));
    }

    /**
     * Sends bytes as they are; after {@link #setUrgentMode}(true) their last byte goes as urgent
     * data (the Telnet Synch before ABOR), or inline where the socket has none (TLS).
     */
    void sendRawBytes(byte[] data) throws DerException {
        synchronized (lock) {
            // With no bytes, the urgent flag stays set for the next call.
            if (!urgentMode || data.length == 0) {
                sendData(data);
                return;
            }
            // Cleared before sending, so it applies to one call only, even when the send fails.
            urgentMode = false;
            // All but the last byte go normally: for 4 bytes, bytes 0 to 2 go first, then byte 3
            // as urgent.
            sendBytes(data, 0, data.length - 1);
            Socket s = socketHandler.getSocket();
            try {
                s.sendUrgentData(data[data.length - 1]);
                return;
            } catch (Exception e) {
                // No urgent data on this socket: the byte follows inline.
            }
            // The inline fallback keeps the byte in order, after the rest of the data.
            sendBytes(data, data.length - 1, 1);
        }
    }

    void setUrgentMode(boolean value) {
        urgentMode = value;
    }

    /** Marks the last command's reply as read (false) or still to come (true). */
    void setReplyPending(boolean value) {
        replyPending = value;
    }

    /** Makes the TLS provider ahead of a negotiation, so a missing one fails before any command. */
    void prepareSsl() throws DerException {
        // Mode 3 never negotiates TLS, so it needs no provider.
        if (sslStartMode != 3) {
            ensureSslProvider();
        }
    }

    /** Starts TLS on the control connection and waits until it is in place. */
    void startSsl() throws DerException {
        startSSL();
    }

    /** 0 automatic (implicit unless the port is 21), 1 implicit, 2 explicit (AUTH), 3 none. */
    public int getSslStartMode() {
        return sslStartMode;
    }

    public void setSslStartMode(int value) {
        sslStartMode = value;
    }

    /** The server certificate that is accepted, whoever issued it. */
    public SslCertificate getSslAcceptServerCert() {
        return getSslCertificate();
    }

    public void setSslAcceptServerCert(SslCertificate value) throws DerException {
        setSslCertificate(value);
    }

    /** Subject of the server certificates that are accepted ("*" for any); empty for none. */
    public String getSslCertName() {
        return sslCertName;
    }

    public void setSslCertName(String value) {
        sslCertName = TextUtil.nullToEmpty(value);
    }

    /** The client certificate, with its private key, or null. */
    public SslCertificate getSslCertData() {
        return getClientCertificate();
    }

    public void setSslCertData(SslCertificate value) {
        setClientCertificate(value);
    }

    /** Certificates (PEM or DER) of the authorities whose server certificates are accepted. */
    public String getTrustedCa() {
        return trustedCa;
    }

    public void setTrustedCa(String value) {
        trustedCa = TextUtil.nullToEmpty(value);
    }

    /** A file of such certificates, or a folder of such files. */
    public String getTrustedCaPath() {
        return trustedCaPath;
    }

    public void setTrustedCaPath(String value) {
        trustedCaPath = TextUtil.nullToEmpty(value);
    }

    /** Accepts the server's certificate by SslCertName or the trusted authorities, then asks as Connection does. */
    @Override
    public void onSslServerAuthentication(byte[] cert, String host, String protocol, String status, boolean[] accept) {
        // An accept already given is not taken back. The base class is still asked, so the
        // listener sees the certificate.
        if (!accept[0]) {
            accept[0] = acceptsCertificate(cert, sslCertName, trustedCa, trustedCaPath);
        }
        super.onSslServerAuthentication(cert, host, protocol, status, accept);
    }

    /**
     * Whether a server certificate (DER) is accepted: its subject is the name given (or the name
     * is "*"), or it is in its validity period and signed by one of the trusted authorities.
     */
    static boolean acceptsCertificate(byte[] encoded, String name, String trustedCa, String trustedCaPath) {
        try {
            SslCertificate server = new SslCertificate(encoded);
            // An empty name skips the name test. "*" accepts any certificate without checking its
            // dates or issuer.
            if (name.length() > 0 && (name.equals("*") || TextUtil.namesMatch(TextUtil.toBytes(name), server.getSubject()))) {
                return true;
            }
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            Vector authorities = new Vector();
            if (trustedCa.length() > 0) {
                // Unreadable TrustedCa text throws to the outer catch. TrustedCaPath is then not
                // read, and nothing is accepted.
                authorities.addAll(factory.generateCertificates(new ByteArrayInputStream(TextUtil.toBytes(trustedCa))));
            }
            if (trustedCaPath.length() > 0) {
                File path = new File(trustedCaPath);
                // listFiles gives null for a folder that cannot be listed, and the loop then reads
                // nothing.
                File[] files = path.isDirectory() ? path.listFiles() : new File[] {path};
                for (int i = 0; files != null && i < files.length; i++) {
                    try {
                        authorities.addAll(readCertificates(factory, files[i]));
                    } catch (Exception e) {
                        // Not a certificate file: the folder's other files still count.
                    }
                }
            }
            X509Certificate cert = server.getCertificate();
            for (int i = 0; i < authorities.size(); i++) {
                X509Certificate ca = (X509Certificate) authorities.elementAt(i);
                // Only the direct issuer counts: the authority's subject must equal the
                // certificate's issuer, and no chain is built.
                if (!ca.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    // Dates are checked only on this path; a name match skips them.
                    cert.checkValidity();
                    cert.verify(ca.getPublicKey());
                    return true;
                } catch (Exception e) {
                    // Not signed by this authority, or out of date.
                }
            }
        } catch (Exception e) {
            // Unreadable certificates accept nothing.
        }
        return false;
    }

    private static Collection readCertificates(CertificateFactory factory, File file) throws Exception {
        // Closed in finally, even when parsing fails.
        InputStream in = new FileInputStream(file);
        try {
            return factory.generateCertificates(in);
        } finally {
            in.close();
        }
    }

    /** The line end of the reply lines. */
    void setEol(byte[] eol) {
        setInputBuffer(eol);
    }

    /** With true, replies arrive as lines, cut at the line end. */
    void setLineMode(boolean value) {
        setSingleLineMode(value);
    }

    public String getLocalFile() {
        return localFilePath;
    }

    /** The file the next transfer reads (upload) or writes (download); empty to use the streams. */
    public void setLocalFile(String path) {
        localFilePath = TextUtil.nullToEmpty(path);
    }

    /** The stream the next upload reads, used when no local file is set. */
    void setUploadStream(InputStream stream) throws DerException {
        uploadStream = stream;
    }

    /** The stream the next download writes, used when no local file is set. */
    void setDownloadStream(OutputStream stream) throws DerException {
        downloadStream = stream;
    }

    DerException getPendingError() {
        return pendingError;
    }

    /** Keeps an error for the end of the action; null clears it. */
    void setPendingError(Exception e) {
        // Replaces any error already kept. A non-DerException is wrapped, and null clears.
        pendingError = e == null || e instanceof DerException ? (DerException) e : new DerException(e);
    }

    /** Throws the kept error, if there is one, and clears it. */
    void throwPendingError() throws DerException {
        // Cleared before throwing, so each kept error is thrown once.
        DerException e = pendingError;
        pendingError = null;
        if (e != null) {
            throw e;
        }
    }

    /**
     * The transfer events do nothing here; a subclass overrides them.
     */
    public void fireStartTransfer(int direction) {
    }

    public void fireTransfer(int direction, long bytesTransferred, byte[] data) {
    }

    public void fireEndTransfer(int direction) {
    }

    public void fireTrail(int direction, String message) {
    }
}
