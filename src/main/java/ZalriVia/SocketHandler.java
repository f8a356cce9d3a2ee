package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The TCP engine under a {@link Connection}: connects (inline, or on a thread of its own), then
 * reads the socket on that thread and hands the data to {@link #onDataIn} in pieces:
 * <ul>
 * <li>with an EOL set, each line without its EOL, eom true; in line mode a line longer than
 * MaxLineLength comes in pieces of that size with eom false, otherwise data that has no EOL yet
 * comes at once with eom false;</li>
 * <li>in line mode without an EOL, lines end at LF (a CR before it is dropped);</li>
 * <li>otherwise records of at most MaxLineLength bytes as they arrive, eom true. The firewall
 * handshakes use this to take fixed-size replies and leave the rest for later.</li>
 * </ul>
 * Every callback runs holding the connection's lock. Data waits, unread, while AcceptData is off,
 * while a TLS handshake holds the socket, and while the handler is handshaking. Socket errors are
 * reported with the Windows Sockets numbers the library uses (10061 refused, 10060 timed out,
 * 10054 reset, 10065 no route, 11001 host not found).
 */
abstract class SocketHandler {

    /** Read timeout of plain sockets, in ms, so the reader notices changes made by other threads. */
    private static final int POLL_MS = 250;

    private static final byte[] LF = {'\n'};

    private final Object lock;

    private final Connection connection;

    private final SocketCreator socketCreator = new SocketHelper();

    private Object owner;

    private String remoteHost = "";

    private int remotePort = 0;

    private String localHost = "";

    private int localPort = 0;

    private boolean useIPv6 = false;

    private boolean lineMode = false;

    private byte[] eol = new byte[0];

    private int maxLineLength = 2048;

    private boolean acceptData = true;

    private boolean handshaking = false;

    private boolean linger = true;

    private int lingerTime = 0;

    private boolean socketFlag = false;

    private boolean tcpNoDelay = false;

    private boolean tcpKeepAlive = false;

    private int keepAliveTime = 0;

    private int keepAliveInterval = 0;

    private int inBufferSize = 0;

    private int outBufferSize = 0;

    private long maxTransferRate = 0;

    /** Socket handed in for the next connect (already connected, or to be connected). */
    private Socket userSocket;

    /** The socket data is read from and written to; a TLS socket once a handshake layered one. */
    private Socket socket;

    /** The socket a TLS handshake is using; it is not read while held. */
    private Socket heldSocket;

    /** The running connection, or null. */
    private Session session;

    private final PacketBuffer pending = new PacketBuffer();

    private int bytesSent = 0;

    private boolean released = false;

    SocketHandler(Connection connection, Socket socket, Object owner) {
        this.connection = connection;
        this.lock = connection.lock;
        this.userSocket = socket;
        this.owner = owner;
    }

    /** The connection is made (e null) or could not be made. */
    public abstract void onConnected(DerException e);

    /** The connection ended: e is null when closed by this side or by the peer, else the fault. */
    public abstract void onDisconnected(DerException e);

    public abstract void onDataIn(byte[] data, boolean eom);

    /** A fault that does not end the connection, such as an exception thrown by onDataIn. */
    public abstract void onError(DerException e);

    public abstract void onReadyToSend();

    /** Delivery report of a sent message, for transports that have them; TCP has none. */
    public abstract void onDelivery(int id, byte[] data);

    public void setOwner(Object value) {
        owner = value;
    }

    /**
     * Connects or disconnects. A connect with wait connects on the calling thread and throws when
     * it fails (after onConnected has heard of it); without wait it connects on a new thread. A
     * disconnect closes the socket; onDisconnected follows from the reading thread.
     */
    public void setConnected(boolean connect, boolean wait) throws DerException {
        synchronized (lock) {
            if (!connect) {
                if (session != null) {
                    session.stop();
                }
                return;
            }
            if (session != null) {
                // A new connect replaces the old one without reporting it.
                Session old = session;
                // Cleared before stop, so the old session's finish sees it is no longer current:
                // it neither reports nor clears the fields the new session will use.
                session = null;
                old.stop();
            }
            // Per-connection state starts over, so bytes and pieces of an earlier connection never
            // reach the new one.
            released = false;
            pending.clear();
            bytesSent = 0;
            handshaking = false;
            heldSocket = null;
            socket = null;
            final Session s = new Session();
            session = s;
            if (!wait) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        s.connectAndRead();
                    }
                }, threadName());
                t.setDaemon(true);
                t.start();
                return;
            }
            // The lock stays held through the whole connect, so other threads using the lock wait
            // up to the connect timeout.
            s.connectInline();
        }
    }

    public void setRemoteHost(String value) {
        remoteHost = TextUtil.nullToEmpty(value);
    }

    public void setRemotePort(int value) {
        remotePort = value;
    }

    /** The local address: the socket's while connected, else the one set for binding. */
    public String getLocalHost() {
        synchronized (lock) {
            Socket s = socket;
            // An unbound socket has no local address of its own yet, so the configured one is
            // shown.
            return s != null && s.isBound() ? s.getLocalAddress().getHostAddress() : localHost;
        }
    }

    public void setLocalHost(String value) {
        localHost = TextUtil.nullToEmpty(value);
    }

    public int getLocalPort() {
        synchronized (lock) {
            Socket s = socket;
            return s != null && s.isBound() ? s.getLocalPort() : localPort;
        }
    }

    public void setLocalPort(int value) {
        localPort = value;
    }

    /** Uses this socket at the next connect, connecting it first if it is not connected. */
    public void setUserSocket(Socket value) {
        userSocket = value;
    }

    public Socket getSocket() {
        return socket;
    }

    /** Reads and writes another socket from now on, such as the TLS socket over the plain one. */
    public void setSocket(Socket value) {
        synchronized (lock) {
            socket = value;
            if (value != null && session != null) {
                // Registered with the session so that stop and finish close it together with the
                // plain socket.
                session.sockets.addElement(value);
            }
            lock.notifyAll();
        }
    }

    /** Holds the socket for a TLS handshake (it is not read meanwhile), or releases it. */
    public void setSocketHeld(Socket value, boolean held) {
        synchronized (lock) {
            // Releasing clears the held socket whatever value is passed.
            heldSocket = held ? value : null;
            lock.notifyAll();
        }
    }

    /** The socket of the TLS handshake in progress: handshake events name it as their source. */
    public Object getHandshakeSource() {
        return heldSocket;
    }

    /** While true, nothing is read or handed on. */
    public void setHandshaking(boolean value) {
        synchronized (lock) {
            handshaking = value;
            lock.notifyAll();
        }
    }

    /** Turns the handing on of data on or off; while off, the socket is not read either. */
    public void setAcceptData(boolean value) {
        synchronized (lock) {
            acceptData = value;
            lock.notifyAll();
        }
    }

    public boolean isLineMode() {
        return lineMode;
    }

    public void setLineMode(boolean value) {
        synchronized (lock) {
            lineMode = value;
            lock.notifyAll();
        }
    }

    public byte[] getEol() {
        return eol;
    }

    public void setEol(byte[] value) {
        synchronized (lock) {
            eol = TextUtil.copy(value);
            lock.notifyAll();
        }
    }

    /** Longest line in line mode, and the record size without an EOL; 0 or less for no limit. */
    public void setMaxLineLength(int value) {
        synchronized (lock) {
            maxLineLength = value;
            lock.notifyAll();
        }
    }

    /** Sends the bytes, counting them and keeping to MaxTransferRate. */
    public void send(byte[] data, int off, int len) throws DerException {
        write(data, off, len, true);
    }

    /** Sends the bytes without counting them, for protocol handshakes. */
    public void sendRaw(byte[] data) throws DerException {
        write(data, 0, data.length, false);
    }

    /** Sends the bytes as they are, whatever the connection's state. */
    public void sendDirect(byte[] data) throws DerException {
        write(data, 0, data.length, true);
    }

    /** Sends one chunk of a larger transfer; mode names the transfer's kind (1: a stream). */
    public void sendChunk(byte[] data, int off, int len, int mode) throws DerException {
        write(data, off, len, true);
    }

    /** Bytes sent by send, sendDirect and sendChunk since the connect. */
    public int getBytesSent() {
        return bytesSent;
    }

    public boolean isUseIPv6() {
        return useIPv6;
    }

    /** Connects to the IPv6 address of a host that has both kinds. */
    public void setUseIPv6(boolean value) {
        useIPv6 = value;
    }

    public boolean isLinger() {
        return linger;
    }

    /**
     * With Linger on and a positive LingerTime, closing waits up to LingerTime seconds for unsent
     * data; otherwise the system sends it after the close.
     */
    public void setLinger(boolean value) throws DerException {
        linger = value;
        applyLive();
    }

    public int getLingerTime() {
        return lingerTime;
    }

    public void setLingerTime(int value) throws DerException {
        lingerTime = value;
        applyLive();
    }

    /** SO_REUSEADDR for the local address, applied at the next connect. */
    public void setSocketFlag(boolean value) {
        socketFlag = value;
    }

    public boolean isTcpNoDelay() {
        return tcpNoDelay;
    }

    public void setTcpNoDelay(boolean value) throws DerException {
        tcpNoDelay = value;
        applyLive();
    }

    public boolean isTcpKeepAlive() {
        return tcpKeepAlive;
    }

    public void setTcpKeepAlive(boolean value) throws DerException {
        tcpKeepAlive = value;
        applyLive();
    }

    public int getKeepAliveTime() {
        return keepAliveTime;
    }

    /**
     * Idle time before the first keep-alive probe, in ms (0: the system's); the JDK applies it
     * from Java 11 on (TCP_KEEPIDLE, whole seconds).
     */
    public void setKeepAliveTime(int value) throws DerException {
        keepAliveTime = value;
        applyLive();
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /** Time between keep-alive probes, in ms (0: the system's); Java 11 on, as KeepAliveTime. */
    public void setKeepAliveInterval(int value) throws DerException {
        keepAliveInterval = value;
        applyLive();
    }

    public int getInBufferSize() {
        return inBufferSize;
    }

    /** Socket receive buffer and read size in bytes; 0 keeps the system's. */
    public void setInBufferSize(int value) throws DerException {
        inBufferSize = value;
        applyLive();
    }

    public int getOutBufferSize() {
        return outBufferSize;
    }

    /** Socket send buffer in bytes; 0 keeps the system's. */
    public void setOutBufferSize(int value) throws DerException {
        outBufferSize = value;
        applyLive();
    }

    public long getMaxTransferRate() {
        return maxTransferRate;
    }

    /** Most bytes per second that sending may reach; 0 for no limit. */
    public void setMaxTransferRate(long value) {
        maxTransferRate = value;
    }

    /** Closes the connection without reporting it; the handler is not used afterwards. */
    public void release() {
        synchronized (lock) {
            released = true;
            if (session != null) {
                session.stop();
                session = null;
            }
            lock.notifyAll();
        }
    }

    private String threadName() {
        return "Socket " + remoteHost + ":" + remotePort + (owner != null ? " (" + owner.getClass().getSimpleName() + ")" : "");
    }

    private void write(byte[] data, int off, int len, boolean counted) throws DerException {
        Socket s = socket;
        if (s == null) {
            // Code 1117 is thrown before anything is written or counted.
            throw new DerException(1117, "Action impossible while not connected.");
        }
        try {
            OutputStream out = s.getOutputStream();
            long rate = maxTransferRate;
            if (rate <= 0) {
                out.write(data, off, len);
            } else {
                // Slices of a tenth of a second's worth, each followed by the pause it earns.
                int slice = (int) Math.max(1, Math.min(len, rate / 10));
                for (int done = 0; done < len; done += slice) {
                    int n = Math.min(slice, len - done);
                    long start = System.currentTimeMillis();
                    out.write(data, off + done, n);
                    // The time the write itself took is subtracted, so a slow write earns a
                    // shorter pause or none.
                    long rest = n * 1000L / rate - (System.currentTimeMillis() - start);
                    if (rest > 0) {
                        Thread.sleep(rest);
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            throw socketError(e);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new DerException(e, 301, "Interrupted.");
        }
        // Counted only after the whole write and flush succeeded; sendRaw is never counted.
        if (counted) {
            bytesSent += len;
        }
    }

    /** Applies the options to the connected socket, if there is one. */
    private void applyLive() throws DerException {
        synchronized (lock) {
            // Options go on the plain TCP socket, not on a TLS socket layered over it.
            Socket s = session != null ? session.base : null;
            if (s != null && s.isConnected() && !s.isClosed()) {
                try {
                    applyOptions(s);
                } catch (IOException e) {
                    throw socketError(e);
                }
            }
        }
    }

    private void applyOptions(Socket s) throws IOException {
        s.setTcpNoDelay(tcpNoDelay);
        s.setKeepAlive(tcpKeepAlive);
        // SO_LINGER is on only with Linger on and a positive time: Linger on with LingerTime 0
        // leaves it off.
        s.setSoLinger(linger && lingerTime > 0, Math.max(0, lingerTime));
        socketCreator.setReceiveBuffer(s, inBufferSize);
        socketCreator.setSendBuffer(s, outBufferSize);
        // Idle time and interval are set only while keep-alive is on; turning it off leaves them
        // as they were.
        if (tcpKeepAlive) {
            setExtendedOption(s, "TCP_KEEPIDLE", keepAliveTime);
            setExtendedOption(s, "TCP_KEEPINTERVAL", keepAliveInterval);
        }
    }

    /**
     * Sets a keep-alive option of jdk.net.ExtendedSocketOptions (ms, given in whole seconds,
     * at least 1) through Socket.setOption, where the running JDK has both.
     */
    private static void setExtendedOption(Socket s, String name, int ms) throws IOException {
        if (ms <= 0) {
            return;
        }
        Object option;
        Method setOption;
        try {
            // Looked up by reflection so the code still loads and runs where the class or field
            // does not exist.
            option = Class.forName("jdk.net.ExtendedSocketOptions").getField(name).get(null);
            setOption = Socket.class.getMethod("setOption", Class.forName("java.net.SocketOption"), Object.class);
        } catch (Exception e) {
            // Java 8, or a platform without the option: the system's value stays.
            return;
        }
        try {
            // Example: 1500 ms becomes 1 s, 500 ms becomes 1 s, 61000 ms becomes 61 s.
            setOption.invoke(s, option, Integer.valueOf(Math.max(1, ms / 1000)));
        } catch (Exception e) {
            // Method.invoke wraps the option's own exception; the cause is what gets mapped.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof UnsupportedOperationException) {
                return;
            }
            throw cause instanceof IOException ? (IOException) cause : new SocketException(DerException.describe(cause));
        }
    }

    /** Maps a socket exception to the library's error codes. */
    static DerException socketError(IOException e) {
        String msg = DerException.describe(e);
        if (e instanceof ConnectException && !(e instanceof NoRouteToHostException)) {
            return new DerException(e, 10061, "Connection refused: " + msg);
        } else if (e instanceof NoRouteToHostException) {
            return new DerException(e, 10065, "No route to host: " + msg);
        } else if (e instanceof SocketTimeoutException) {
            return new DerException(e, 10060, "Connection timed out: " + msg);
        } else if (e instanceof UnknownHostException) {
            return new DerException(e, 11001, "Host not found: " + msg);
        } else if (msg.toLowerCase().indexOf("reset") >= 0) {
            return new DerException(e, 10054, "Connection reset by peer: " + msg);
        }
        return new DerException(e, 0, msg);
    }

    /**
     * Cuts the next piece to hand on from the pending bytes, or returns null when the mode needs
     * more bytes. At the end of the stream everything left goes, eom true.
     *
     * @param eom receives whether the piece ends a line or record.
     */
    private byte[] nextPiece(boolean atEnd, boolean[] eom) {
        int n = pending.length();
        if (n == 0) {
            return null;
        }
        // Example for the line cases, with max 4: "abcd\n" goes whole with eom true. "abcde\n"
        // gives "abcd" with eom false, then "e" with eom true.
        int max = maxLineLength > 0 ? maxLineLength : Integer.MAX_VALUE;
        // Record mode: at most max bytes per piece, every piece eom true.
        if (eol.length == 0 && !lineMode) {
            eom[0] = true;
            return take(Math.min(n, max), 0);
        }
        int at = -1;
        int skip = 0;
        if (eol.length > 0) {
            at = indexOf(pending, eol);
            skip = eol.length;
        } else {
            at = indexOf(pending, LF);
            skip = 1;
        }
        // A terminator found within max bytes ends the line, so a line of exactly max bytes still
        // comes whole.
        if (at >= 0 && at <= max) {
            int len = at;
            // Only the LF default drops a CR before it. Example: "ab\r\n" gives "ab" and removes 4
            // bytes.
            if (eol.length == 0 && at > 0 && pending.byteAt(at - 1) == '\r') {
                len--;
                skip++;
            }
            eom[0] = true;
            return take(len, skip);
        }
        // Without a terminator the piece ends a line only at the end of the stream, and never when
        // it is cut at max.
        eom[0] = atEnd;
        if (n >= max) {
            eom[0] = false;
            return take(max, 0);
        }
        if (atEnd) {
            return take(n, 0);
        }
        if (lineMode) {
            // Line mode waits for the terminator, or for max bytes.
            return null;
        }
        // Outside line mode, the data so far goes on at once, less a tail that may begin the EOL.
        int keep = Math.min(eol.length - 1, n);
        while (keep > 0 && !startsEol(n - keep)) {
            keep--;
        }
        return n - keep > 0 ? take(n - keep, 0) : null;
    }

    private boolean startsEol(int from) {
        // from is never less than the pending length minus eol.length - 1, so j stays within eol.
        for (int i = from, j = 0; i < pending.length(); i++, j++) {
            if (pending.byteAt(i) != eol[j]) {
                return false;
            }
        }
        return true;
    }

    private byte[] take(int len, int skip) {
        byte[] piece = pending.copyRange(0, len);
        // The terminator is removed with the piece but is not part of it.
        pending.removeRange(0, len + skip);
        return piece;
    }

    private static int indexOf(PacketBuffer buf, byte[] what) {
        // Negative when the buffer is shorter than what, so the loop finds nothing.
        int last = buf.length() - what.length;
        outer:
        for (int i = 0; i <= last; i++) {
            for (int j = 0; j < what.length; j++) {
                if (buf.byteAt(i + j) != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** One connection: its sockets and the thread that connects and reads it. */
    private final class Session {

        /** Every socket of this connection, closed together at its end. */
        final java.util.Vector sockets = new java.util.Vector();

        /** The TCP socket. */
        Socket base;

        boolean stopped = false;

        boolean finished = false;

        /** Closes the sockets; the reader then ends and reports. Caller holds the lock. */
        void stop() {
            // Set before the sockets close, so the reader treats the read error the close causes
            // as a stop and not as a fault.
            stopped = true;
            closeAll();
            lock.notifyAll();
        }

        void closeAll() {
            for (int i = 0; i < sockets.size(); i++) {
                try {
                    ((Socket) sockets.elementAt(i)).close();
                } catch (IOException e) {
                    // Closing is best effort; the socket is dropped either way.
                }
            }
        }

        /** Opens the TCP connection; timeoutMs 0 waits as long as the system does. */
        Socket open(int timeoutMs) throws IOException {
            Socket s;
            synchronized (lock) {
                // The socket is registered before stopped is checked. A stop that came first is
                // caught by the check, and a later one closes this socket, so no socket outlives a
                // stop.
                s = userSocket != null ? userSocket : new Socket();
                userSocket = null;
                base = s;
                sockets.addElement(s);
                if (stopped) {
                    throw new SocketException("Socket closed");
                }
            }
            // A socket handed in already connected skips binding and connecting but still gets the
            // options and the poll timeout.
            if (!s.isConnected()) {
                s.setReuseAddress(socketFlag);
                // Set before connecting, since a receive buffer over 64 KB takes full effect only
                // when set before the connection is made.
                socketCreator.setReceiveBuffer(s, inBufferSize);
                if (localHost.length() > 0 || localPort != 0) {
                    InetAddress local = localHost.length() > 0 ? InetAddress.getByName(localHost) : null;
                    s.bind(new InetSocketAddress(local, localPort));
                }
                InetAddress address;
                try {
                    address = InetAddress.getByName(ArrayUtil.resolveHost(remoteHost, useIPv6));
                } catch (DerException e) {
                    // A failed lookup becomes UnknownHostException, so it is reported as 11001.
                    throw new UnknownHostException(remoteHost);
                }
                s.connect(new InetSocketAddress(address, remotePort), timeoutMs);
            }
            applyOptions(s);
            // Reads then return every POLL_MS ms, so the reader sees stops, socket changes and
            // AcceptData changes.
            s.setSoTimeout(POLL_MS);
            return s;
        }

        /** Runs on the caller's thread, holding the lock; the reader thread starts after onConnected. */
        void connectInline() throws DerException {
            int limit = 0;
            if (connection.timeoutStart != 0L && connection.timeout > 0) {
                // Counts from the connection's start, not from this call. Example: a 30 s timeout
                // started 12 s ago leaves 18000 ms.
                long left = connection.timeoutStart + connection.timeout * 1000L - System.currentTimeMillis();
                if (left <= 0) {
                    throw new DerException(301, "Timeout.");
                }
                limit = (int) left;
            }
            Socket s;
            try {
                s = open(limit);
            } catch (IOException e) {
                // A connect timeout is reported as 301, not as 10060.
                DerException err = e instanceof SocketTimeoutException ? new DerException(e, 301, "Timeout.") : socketError(e);
                closeAll();
                // Cleared only if no newer connect has replaced this session.
                if (session == this) {
                    session = null;
                }
                onConnected(err);
                throw err;
            }
            socket = s;
            onConnected(null);
            // stopped is set when onConnected disconnected; finish then reports the end with no
            // fault.
            if (stopped) {
                // The connected callback gave up on the connection (a failed proxy handshake).
                finish(null);
                // The error the callback recorded on the connection goes to the caller of the
                // waiting connect.
                DerException e = connection.getLastError();
                if (e != null) {
                    throw e;
                }
                return;
            }
            // Started only after onConnected. It cannot read before setConnected returns, because
            // the caller still holds the lock.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    readLoop();
                }
            }, threadName());
            t.setDaemon(true);
            t.start();
            onReadyToSend();
        }

        /** Runs on the session's own thread. */
        void connectAndRead() {
            Socket s;
            try {
                s = open(0);
            } catch (IOException e) {
                synchronized (lock) {
                    closeAll();
                    // A released handler hears nothing. A stopped session reports only a
                    // fault-free disconnect. Otherwise the failure goes to onConnected.
                    if (session == this && !released) {
                        if (stopped) {
                            finish(null);
                        } else {
                            session = null;
                            onConnected(socketError(e));
                        }
                    }
                }
                return;
            }
            synchronized (lock) {
                // A stop or a newer connect during open ends this session; finish reports only for
                // the current session.
                if (stopped || session != this) {
                    finish(null);
                    return;
                }
                socket = s;
                onConnected(null);
                if (stopped) {
                    finish(null);
                    return;
                }
                onReadyToSend();
            }
            readLoop();
        }

        void readLoop() {
            // The read size is fixed at the start; a later InBufferSize change applies from the
            // next connect.
            byte[] buf = new byte[inBufferSize > 0 ? inBufferSize : 65536];
            DerException failure = null;
            boolean[] eom = new boolean[1];
            while (true) {
                Socket s;
                synchronized (lock) {
                    if (stopped || session != this) {
                        break;
                    }
                    // Pending data goes on before each read, so data kept back while AcceptData
                    // was off or the mode made it wait is handed on once that changes.
                    deliver(false, eom);
                    if (stopped || session != this) {
                        break;
                    }
                    s = socket;
                    // lock.wait releases the lock, so setters can change the state and wake the
                    // reader.
                    if (!acceptData || handshaking || s == null || s == heldSocket) {
                        waitLock();
                        continue;
                    }
                }
                int n;
                try {
                    InputStream in = s.getInputStream();
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    // A poll timeout only loops back to check the state again.
                    continue;
                } catch (IOException e) {
                    synchronized (lock) {
                        // An error after a stop, or on a socket that has been replaced (such as by
                        // a TLS socket), is not a failure.
                        if (stopped || s != socket) {
                            continue;
                        }
                    }
                    failure = socketError(e);
                    break;
                }
                synchronized (lock) {
                    if (n < 0) {
                        // End of stream on a replaced socket is ignored; reading goes on with the
                        // current one.
                        if (s != socket) {
                            continue;
                        }
                        // The peer closed: what is left goes on before the disconnect. Closing
                        // before the connection completed (a proxy refusing) is a failure.
                        deliver(true, eom);
                        // The peer closing while the connection still counts as connecting is a
                        // failure with code 32000.
                        if (connection.isConnecting()) {
                            failure = new DerException(32000, "Remote host closed the connection while connecting.");
                        }
                        break;
                    }
                    if (s == socket) {
                        // Bytes read from a socket replaced during the read are dropped.
                        pending.appendRange(buf, 0, n);
                    }
                }
            }
            synchronized (lock) {
                finish(failure);
            }
        }

        /** Hands on the pending pieces while data is accepted. Caller holds the lock. */
        void deliver(boolean atEnd, boolean[] eom) {
            // Checked again before each piece, because onDataIn may stop the connection, turn
            // AcceptData off or start a handshake.
            while (!stopped && session == this && acceptData && !handshaking) {
                byte[] piece = nextPiece(atEnd, eom);
                if (piece == null) {
                    return;
                }
                try {
                    onDataIn(piece, eom[0]);
                } catch (DerException e) {
                    onError(e);
                } catch (RuntimeException e) {
                    onError(new DerException(e));
                }
                // Wakes threads waiting on the lock after each piece.
                lock.notifyAll();
            }
        }

        void waitLock() {
            try {
                lock.wait(POLL_MS);
            } catch (InterruptedException e) {
                // An interrupt ends the reader like a stop, so finish reports no fault.
                stopped = true;
            }
        }

        /** Closes the sockets and reports the end once. Caller holds the lock. */
        void finish(DerException failure) {
            // Closes the sockets on every call, even after the end has been reported.
            closeAll();
            if (finished) {
                return;
            }
            finished = true;
            // Only the current session clears the shared socket fields and reports. A replaced
            // session ends quietly.
            if (session == this) {
                session = null;
                socket = null;
                heldSocket = null;
                if (!released) {
                    // A fault is dropped when the session was stopped: a disconnect by this side
                    // reports null.
                    onDisconnected(stopped ? null : failure);
                }
            }
            lock.notifyAll();
        }
    }
}
