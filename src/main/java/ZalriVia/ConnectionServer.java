/*
 * Accepts incoming sockets, wraps each in a session object and runs it on its own thread, keeping
 * every live session in the connections map under a string id. Sending and closing look sessions
 * up by id through getConnection. Sessions report back through the onConnection* and notify*
 * methods, which forward to an optional EventHandler and remove finished entries from the map.
 * closeAll coordinates shutdown by asking each session to close, then pumping events until the map
 * is empty, using pendingClose to count sessions that closed cleanly.
 */
package ZalriVia;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionServer extends BaseConnection
{
    /**
     * Upper bound checked by canAccept and used as the default accept decision in acceptSocket;
     * the accessors read and write it under lock.
     */
    protected int maxConnections = 100000;
    /**
     * Set under lock by closeAll so that a second call made while one is running returns at once;
     * closeAll clears it in its finally block.
     */
    private boolean closing = false;
    protected boolean stopped = false;
    /**
     * Handed to every accepted session through setDataBuffer, so a change affects only sessions
     * accepted afterwards.
     */
    private byte[] buffer = DEFAULT_BUFFER;
    private boolean flushOnWrite = false;
    /**
     * Copied into each session as its line length limit; also readable and settable through the
     * MaxLineLength and DefaultMaxLineLength config names.
     */
    private int maxLineLength = 2048; // 2 KB.

    /**
     * Per-session socket timeout applied at accept time; it is separate from the server socket's
     * own timeout set to 0 in the constructor.
     */
    private int timeout = 0;
    private EventHandler eventHandler = null;
    protected SslListener sslListener = null;

    /**
     * Maps the id string built in acceptSocket to its SmsSessionBase. Entries are added on accept
     * and removed on a non-zero close or on an error, and its size drives the connection limit.
     */
    public Hashtable connections = new Hashtable();
    /**
     * Ids of sessions that reported a close with code 0; they stay in connections, and closeAll
     * waits until this list is as long as the map.
     */
    public Vector pendingClose = new Vector();

    /**
     * The handler is tested separately for EventHandler and SslListener, so it may fill both
     * roles, one of them or neither; without EventHandler every notify method does nothing.
     */
    public ConnectionServer(Object eventHandler, Object comp)
    {
        super(eventHandler, comp);

        if((eventHandler instanceof EventHandler)) {
            this.eventHandler = (EventHandler)eventHandler;
        }

        setSocketTimeout(0);
        setReceiveBufferSize(16384);
        setSendBufferSize(16384);
        outgoing = false;
        incoming = true;

        // A handler that also listens for SSL makes the server act as the SSL server side and
        // turns on SSL events.
        if((eventHandler instanceof SslListener)) {
            sslListener = (SslListener)eventHandler;
            setSslClientMode(false);
            sslEventsEnabled = true;
        }
    }

    @Override
    public void dispose(boolean dispose) {
        // Sessions are closed only on the first disposing call; later calls go straight to the
        // base class.
        if(dispose && !disposed)
            closeAll();
        super.dispose(dispose);
    }

    /**
     * Like the other send and close methods, this throws code 126 when the id is not in the map.
     */
    public void sendText(Object ConnectionID, String sSendText) throws DerException {
        getConnection(ConnectionID).sendText(sSendText);
    }

    public void sendBytes(Object ConnectionID, byte[] sSendText) throws DerException {
        getConnection(ConnectionID).sendData(sSendText);
    }

    public void sendLine(Object ConnectionID, String sSendText) throws DerException {
        // The line terminator is appended before encoding, so "HELO" is sent as the bytes of
        // "HELO\r\n" in the server's charset.
        getConnection(ConnectionID).sendData(charset.toBytes(sSendText + "\r\n"));
    }

    public void closeConnection(Object connectionID) throws DerException {
        // A graceful close(false), unlike closeConnectionById, which aborts the session.
        getConnection(connectionID).close(false);
    }

    public void closeConnectionById(String connectionID) {
        getConnection(connectionID).abort();
    }

    public void shutdown() throws DerException {
        closeAll();
    }

    public void closeAll() {
        synchronized(lock) {
            if(closing)
                return;

            closing = true;

            // Listening stops before sessions are closed; a failure to stop is ignored so that
            // shutdown still proceeds.
            try {
                setListening(false);
            }
            catch(DerException ex) {
                // Ignore
            }
        }

        try {
            // Every open connection is asked to close, then events are pumped until each has closed
            // or reported a code-0 close into pendingClose; those stay in the map until processed below.
            for(java.util.Enumeration e = ((Hashtable)connections.clone()).elements(); e.hasMoreElements();)
                ((SmsSessionBase)e.nextElement()).close(false);
            while(pendingClose.size() < ArrayUtil.size(connections))
                processEvents();

            // Iterates over a snapshot because sessions leave the map during processing; the
            // containsKey check skips ids already removed since the snapshot was taken.
            for(KeyEnumerator enumerator = ArrayUtil.keys((Hashtable)connections.clone()); enumerator.hasNext();) {
                Object id = enumerator.next();
                if(connections.containsKey(id))
                    getConnection(id).process(false, false);
            }

            // Relies on the session callbacks to remove each remaining entry; sessions that closed
            // with code 0 leave only after the processing pass above.
            while(ArrayUtil.size(connections) > 0)
                processEvents();

            // Emptied so that a later closeAll starts counting from zero.
            pendingClose.clear();
        }
        finally {
            closing = false;
        }
    }

    @Override
    public void setStopped(boolean bool)
    {
        stopped = bool;
    }

    @Override
    public boolean isStopped()
    {
        return stopped;
    }

    @Override
    protected String handleConfig(ConfigProperty parameterSource) throws DerException
    {
        if(parameterSource.matches("MaxConnections")) {
            if(parameterSource.isGet()) {
                return "" + getMaxConnections();
            } else {
                setMaxConnections(parameterSource.getInt());
                return "";
            }
        } else if(parameterSource.matches("MaxLineLength") || parameterSource.matches("DefaultMaxLineLength")) {
            if(parameterSource.isGet()) {
                return "" + getMaxLineLength();
            } else {
                setMaxLineLength(parameterSource.getInt());
                return "";
            }
        } else if(parameterSource.matches("SSLProvider")) {
            if(parameterSource.isGet()) {
                return "" + getSslProvider();
            } else {
                setSslProvider(parameterSource.getString());
                return "";
            }
        } else if(parameterSource.matches("SSLCipherStrength")) {
            if(parameterSource.isGet()) {
                return "" + getSslCipherStrength();
            } else {
                setSslCipherStrength(parameterSource.getInt());
                return "";
            }
        } else if(parameterSource.matches("SSLEnabledProtocols")) {
            if(parameterSource.isGet()) {
                return "" + getSslEnabledProtocols();
            } else {
                setSslEnabledProtocols(parameterSource.getInt());
                return "";
            }
        } else if(parameterSource.matches("SSLEnabledCipherSuites")) {
            if(parameterSource.isGet()) {
                return getSslEnabledCipherSuites();
            } else {
                // Cipher suites are read with getRawString rather than getString, and the getter
                // returns the value unchanged.
                setSslEnabledCipherSuites(parameterSource.getRawString());
                return "";
            }
        } else if(parameterSource.matches("SSLSecurityFlags")) {
            if(parameterSource.isGet()) {
                return "" + getSslSecurityFlags();
            } else {
                setSslSecurityFlags(parameterSource.getInt());
                return "";
            }
        } else if(parameterSource.matches("SSLClientMode")) {
            if(parameterSource.isGet())
                return "" + getSslClientMode();
            else {
                setSslClientMode(parameterSource.getBoolean());
                return "";
            }
        } else if(parameterSource.matches("KeepAlive")) {
            if(parameterSource.isGet())
                return "" + getKeepAlive();
            else {
                setKeepAlive(parameterSource.getBoolean());
                return "";
            }
        } else if(parameterSource.matches("Linger")) {
            if(parameterSource.isGet())
                return "" + getLinger();
            else {
                setLinger(parameterSource.getBoolean());
                return "";
            }
        } else
            return super.handleConfig(parameterSource);
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] b) {
        buffer = b;
    }

    public boolean isFlushOnWrite() {
        return this.flushOnWrite;
    }

    public void setFlushOnWrite(boolean b)
    {
        flushOnWrite = b;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public void setMaxLineLength(int maxLineLength) {
        this.maxLineLength = maxLineLength;
    }

    @Override
    protected boolean canAccept() {
        // Strict comparison: with maxConnections at 2 and two sessions open, no further socket is
        // accepted.
        return connections.size() < maxConnections;
    }

    @Override
    public void setListening(boolean bListen) throws DerException {
        // The certificate is loaded once, only when listening is turned on, and is skipped when
        // the SSL start mode is 3.
        if(bListen
                && !certificateLoaded
                && getSslStartMode() != 3
            )
            loadCertificate();

        super.setListening(bListen);
    }

    @Override
    protected boolean acceptSocket(Socket socket) throws DerException {
        // One-element array so that the handler can change the decision: it starts as true while
        // below the limit, and onAccept may flip it either way.
        boolean[] bArgs = new boolean[] {connections.size() < maxConnections};
        notifyAccept(ArrayUtil.getHost(socket), ArrayUtil.getPort(socket), bArgs);
        if(bArgs[0]) {
            // The id is the socket's hash code in decimal, for example "12345678"; it is the key
            // used by every other method.
            String id = "" + socket.hashCode();
            SmsSessionBase h = createConnection(socket, id);
            // Settings are copied into each session at accept time, so later changes on the server
            // affect only new connections. Where a setter is called twice, the later call, with the
            // server's own setting, decides the value.
            h.setActive(false);
            h.setSocketTimeout(getTimeout());
            h.setDataBuffer(getBuffer());
            h.setAutoFlush(isFlushOnWrite());
            h.setLineLengthLimit(getMaxLineLength());
            h.setLinger(getLinger());
            h.setKeepAliveTime(getKeepAliveTime());
            h.setKeepAliveInterval(getKeepAliveInterval());
            h.setKeepAlive(getKeepAlive());
            h.setSendBufferSize(getSendBufferSize());
            h.setReceiveBufferSize(getReceiveBufferSize());
            h.setLocalHost(getLocalHost());

            // Stopped is set here and again further down; the later call with isStopped decides
            // the value.
            h.setStopped(getDefaultStopped());
            h.setCertStore(getCertStore());
            h.setCertStorePassword(getCertStorePassword());
            h.setCertStoreType(getCertStoreType());
            h.setCertSubject(getCertSubject());

            h.setSslEnabledCipherSuites(getSslEnabledCipherSuites());
            h.setSslCert(getSslCert());
            h.setSslProvider(getSslProvider());
            h.setSslCipherStrength(getSslCipherStrength());
            h.setSslEnabledCipherSuites(getSslEnabledCipherSuites());
            h.setSslEnabledProtocols(getSslEnabledProtocols());
            h.setSslSecurityFlags(getSslSecurityFlags());
            h.setSslStartMode(getDefaultSslStartMode());
            h.setSslStartMode(getSslStartMode());
            h.setSslProvider(getSslProvider());
            // Sessions are always server-side SSL, whatever the server's own client-mode setting.
            h.setSslClientMode(false);
            h.setStopped(isStopped());
            h.setSslAuthMode(getSslAuthMode());

            // Registered before its thread starts, so callbacks from that thread pass the
            // containsKey checks in onConnectionClosed and onConnectionError.
            ArrayUtil.put(connections, id, h);
            new ConnectionThread(h, daemonThreads).start();
        }

        return bArgs[0];
    }

    /**
     * The cast requires createConnection to return an SslConnection. The session's lock is held
     * for the whole process(true, false) run on the session thread.
     */
    protected void runConnection(Object oConnection) {
        SslConnection h = (SslConnection)oConnection;
        synchronized(h.getLock()) {
            h.process(true, false);
        }
    }

    protected SmsSessionBase createConnection(Socket socket, String id) {
        return new SslConnection(this, socket, lock, id);
    }

    public void setMaxConnections(int connectionLimit) throws DerException {
        synchronized(lock) {
            maxConnections = connectionLimit;
        }
    }

    public int getMaxConnections() {
        synchronized(lock) {
            return maxConnections;
        }
    }

    public Hashtable getConnections() {
        return connections;
    }

    /**
     * Only the map lookup happens under the lock; an unknown or removed id yields code 126.
     */
    protected SmsSessionBase getConnection(Object id) throws DerException {
        SmsSessionBase h = null;
        synchronized(lock) {
            h = (SmsSessionBase)ArrayUtil.get(connections, id);
        }

        if(h == null) {
            throw new DerException(126, "Invalid connectionID.");
        }

        return h;
    }

    protected void notifyAccept(String connectionID, int code, boolean[] allow) {
        if(eventHandler != null) {
            eventHandler.onAccept(connectionID, code, allow);
        }
    }

    /**
     * Ids that are not in the map are ignored. With code 0 the id is queued in pendingClose and
     * kept. Any other code removes it, but only after the handler has run, so the id is still
     * present during onClosed.
     */
    public void onConnectionClosed(Object aconnectionID, int code, String closeMsg) {
        if(connections.containsKey(aconnectionID)) {
            if(code == 0) {
                pendingClose.add(aconnectionID);
            }

            notifyClosed((String)aconnectionID, code, closeMsg);

            if((code != 0) && connections.containsKey(aconnectionID)) {
                connections.remove(aconnectionID);
            }
        }
    }

    protected void notifyClosed(String connectionID, int code, String closeMessage) {
        if(eventHandler != null) {
            eventHandler.onClosed(connectionID, code, closeMessage);
        }
    }

    public void sendBytesTo(Object aconnectionID, byte[] raw, boolean decrypted) { String connectionID = (String)aconnectionID;
        notifyData(connectionID, raw, decrypted);
    }

    protected void notifyData(String connectionID, byte[] raw, boolean decrypted) {
        if(eventHandler != null) {
            eventHandler.onData(connectionID, raw, decrypted);
        }
    }

    /**
     * The handler is told first; then the id is removed from both pendingClose and the map under
     * lock, so closeAll's counts stay consistent.
     */
    public void onConnectionError(Object aconnectionID, int code, String errorMessage) {
        if(connections.containsKey(aconnectionID)) {
            notifyError((String)aconnectionID, code, errorMessage);

            synchronized(lock) {
                if(pendingClose.contains(aconnectionID)) {
                    pendingClose.removeElement(aconnectionID);
                }

                connections.remove(aconnectionID);
            }
        }
    }

    protected void notifyError(String connectionID, int code, String errorMsg) {
        if(eventHandler != null) {
            eventHandler.onFailed(connectionID, code, errorMsg);
        }
    }

    public void onConnectionDone(Object aconnectionID) {
        notifyDone((String)aconnectionID);
    }

    public void notifyDone(String connectionID) {
        if(eventHandler != null) {
            eventHandler.onDone(connectionID);
        }
    }

    public void reportError(Object connectionID, int code, String errorMsg) {
        reportError((String)connectionID, code, errorMsg);
    }

    /**
     * Prefixes the id, so id "7" with message "timeout" is delivered as "7: timeout".
     */
    protected void reportError(String connectionID, int code, String errorMsg) {
        if(eventHandler != null) {
            eventHandler.onError(connectionID, code, (connectionID + ": " + errorMsg));
        }
    }

    @Override
    public void onError(int code, String errorMsg) {
        // Errors from the server itself use the id "0".
        reportError("0", code, errorMsg);
    }

    public void sendToListener(Object connectionID, String data) {
        if(sslListener != null) {
            sslListener.onSslMessage((String)connectionID, data);
        }
    }

    /**
     * Forwarded only when the constructor found an SslListener; the listener may set cancel[0] to
     * veto.
     */
    public void sendSecure(Object connectionID, byte[] textBuffer, String targetHost, String server, String charset, boolean[] cancel) {
        if (sslListener != null) {
            sslListener.onSslRequest((String)connectionID, textBuffer, targetHost, server, charset, cancel);
        }
    }

    /**
     * Runs exactly one session; daemonThreads decides whether open sessions keep the JVM alive.
     */
    class ConnectionThread extends Thread {
        private SmsSessionBase connection = null;

        public ConnectionThread(SmsSessionBase h, boolean daemon) {
            connection = h;
            setDaemon(daemon);
        }

        @Override
        public void run()
        {
            runConnection(connection);
        }
    }
}
