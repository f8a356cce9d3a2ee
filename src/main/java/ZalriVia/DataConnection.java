package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * The data connection of an {@link FtpClient}: a {@link Connection} that shares the client's lock.
 * In passive mode it connects to the server's data port; in active mode it listens and takes the
 * server's connection. When the data channel is protected it starts TLS, as the client, before
 * any data is read. Then, by transfer mode, it writes a download to the client's stream and
 * events, hands a listing line by line to the client's parser, or sends an upload from a thread
 * of its own once the server has answered the transfer command with a 1xx reply. The transfer
 * ends when the connection closes: the server closes after a download, this side after an upload.
 * <p>
 * Transfer modes: 0 idle, 1 download to events only, 2 upload, 3 download to the stream, 4 NLST,
 * 5 LIST, 6 MLSD (the mode is also the listing type the parser is given). In ASCII transfers
 * (TransferType 1) lines end in CRLF on the wire and in this machine's line end locally; with MODE
 * Z the wire data is a zlib stream.
 */
class DataConnection extends Connection {

    /**
     * The bytes of the system line separator, falling back to LF when the property is unset.
     */
    private static final byte[] LOCAL_EOL = TextUtil.fromAscii(System.getProperty("line.separator", "\n"));

    private final FtpClient ftp;

    /**
     * Volatile so that getTransferMode sees a new mode without taking the lock. Change it only
     * through setTransferMode, which also wakes the waiters.
     */
    private volatile int transferMode = 0;

    private String portRange = "";

    private boolean realTimeUpload = false;

    private int realTimeUploadAgeLimit = 1;

    private String sslCertName = "";

    private String trustedCa = "";

    private String trustedCaPath = "";

    private boolean compression = false;

    /**
     * Passed to Deflater; only used when compression is on.
     */
    private int compressionLevel = 7;

    /** Local port to bind to (DILocalPort); 0 for any. */
    private int bindPort = 0;

    /** The active-mode listening socket, until the server connects. */
    private ServerSocket listener = null;

    private OutputStream output = null;

    private InputStream input = null;

    private long startOffset = 0L;

    /** Bytes of the file moved so far, counted from the start offset. */
    private long count = 0L;

    /** StartTransfer has fired and EndTransfer has not. */
    private boolean started = false;

    /** The server answered the transfer command with a 1xx reply. */
    private boolean transferReady = false;

    /** Set by close: the upload stops and its failures are not reported. */
    private boolean closing = false;

    private Thread uploader = null;

    private Inflater inflater = null;

    /** A download's CR that may begin a CRLF. */
    private boolean pendingCr = false;

    /** An upload's last byte, so an LF after a CR is not doubled. */
    private int lastUploadByte = -1;

    /** The listing line being received. */
    private final PacketBuffer line = new PacketBuffer();

    /**
     * Passes the client's lock, so this connection and the client wait and wake on one monitor.
     */
    DataConnection(FtpClient ftp, Object lock) {
        super(null, null, ftp, lock);
        this.ftp = ftp;
        // Received bytes come in raw pieces; listing lines are split here, in takeLines.
        setSingleLineModeEnabled(false);
    }

    /** Closes the connection and releases the sockets; the object is not used afterwards. */
    void release() {
        // Ends without EndTransfer and without waiting for the close.
        close(false, false);
        disconnectAndClose(false);
    }

    /** Ports that active mode listens on, "first-last"; empty for any free port. */
    String getPortRange() {
        return portRange;
    }

    void setPortRange(String value) {
        // Null becomes empty, and empty means any free port.
        portRange = TextUtil.nullToEmpty(value).trim();
    }

    boolean isRealTimeUpload() {
        return realTimeUpload;
    }

    /**
     * With true, an upload that reaches the end of its stream (a file still being written) waits
     * for more data, and ends once none came for RealTimeUploadAgeLimit seconds.
     */
    void setRealTimeUpload(boolean value) {
        realTimeUpload = value;
    }

    int getRealTimeUploadAgeLimit() {
        return realTimeUploadAgeLimit;
    }

    /**
     * With 0 or less, a real-time upload ends at the first end of its stream.
     */
    void setRealTimeUploadAgeLimit(int seconds) {
        realTimeUploadAgeLimit = seconds;
    }

    int getTransferMode() {
        return transferMode;
    }

    void setTransferMode(int mode) {
        synchronized (lock) {
            transferMode = mode;
            ArrayUtil.wakeAll(lock);
        }
    }

    /** Counts the transfer's bytes from this offset (the REST position). */
    void setStartOffset(long offset) {
        startOffset = offset;
    }

    void setOutputStream(OutputStream stream) {
        output = stream;
    }

    void setInputStream(InputStream stream) {
        input = stream;
    }

    /** MODE Z: deflate uploads at this level (0-9), inflate downloads. */
    void setCompression(boolean on, int level) {
        compression = on;
        compressionLevel = level;
    }

    /** 3 for a clear data channel; any other mode starts TLS as soon as the connection is made. */
    void setSslStartMode(int mode) throws DerException {
        // Any mode other than 3 becomes 1.
        setSslMode(mode == 3 ? 3 : 1);
    }

    void setSslAcceptServerCert(SslCertificate value) throws DerException {
        setSslCertificate(value);
    }

    void setSslCertName(String value) {
        sslCertName = TextUtil.nullToEmpty(value);
    }

    void setTrustedCa(String value) {
        trustedCa = TextUtil.nullToEmpty(value);
    }

    void setTrustedCaPath(String value) {
        trustedCaPath = TextUtil.nullToEmpty(value);
    }

    void setSslCertData(SslCertificate value) {
        setClientCertificate(value);
    }

    @Override
    public void onSslServerAuthentication(byte[] cert, String host, String protocol, String status, boolean[] accept) {
        // An accept already granted stands; otherwise the client's check decides, using the
        // certificate name and the CA settings.
        if (!accept[0]) {
            accept[0] = BaseFtpClient.acceptsCertificate(cert, sslCertName, trustedCa, trustedCaPath);
        }
        super.onSslServerAuthentication(cert, host, protocol, status, accept);
    }

    @Override
    public void setLocalPort(int value) throws DerException {
        super.setLocalPort(value);
        // Also kept here, for the passive bind and for the listener when there is no PortRange.
        bindPort = value;
    }

    /** While listening, the listening socket's port. */
    @Override
    public int getLocalPort() {
        synchronized (lock) {
            ServerSocket ss = listener;
            // Read under the lock because the accept thread clears the listener.
            return ss != null ? ss.getLocalPort() : super.getLocalPort();
        }
    }

    /** While listening, the listening socket's address. */
    @Override
    public String getLocalHost() {
        synchronized (lock) {
            ServerSocket ss = listener;
            return ss != null ? ss.getInetAddress().getHostAddress() : super.getLocalHost();
        }
    }

    /** Waits on the lock for up to millis ms. */
    void pause(int millis) throws DerException {
        waitFor(millis);
    }

    /** Readies a closed connection for the next transfer, whose mode is already set. */
    void prepare() {
        // Call after setStartOffset and setCompression, and before setInputStream and
        // setOutputStream, which this clears. Each transfer gets a fresh Inflater because each
        // MODE Z transfer is its own zlib stream.
        synchronized (lock) {
            setLastError(null);
            output = null;
            input = null;
            // Positions count from the REST offset, so they are offsets in the file.
            count = startOffset;
            started = false;
            transferReady = false;
            closing = false;
            uploader = null;
            inflater = compression ? new Inflater() : null;
            pendingCr = false;
            lastUploadByte = -1;
            line.clear();
        }
    }

    /**
     * Passive mode: connects to RemoteHost:RemotePort (through the firewall, if one is set). The TCP
     * connect is made here, so a failure throws; TLS, when the channel is protected, runs on the
     * connection's own thread, because the server only answers it once it has the transfer command.
     */
    void connect() throws DerException {
        synchronized (lock) {
            // Through a firewall the bind to localHost and bindPort is not made here.
            if (firewallSettings != null && firewallSettings.getType() != 0) {
                connectOrDisconnect(true, false);
                return;
            }
            Socket s = new Socket();
            try {
                // Binds only when a local address or port is set; a null address means any local
                // address.
                if (!TextUtil.isEmpty(localHost) || bindPort != 0) {
                    InetAddress local = TextUtil.isEmpty(localHost) ? null : InetAddress.getByName(localHost);
                    s.bind(new InetSocketAddress(local, bindPort));
                }
                // The timeout is in seconds. 0 or less means the connect waits without a limit.
                s.connect(new InetSocketAddress(getRemoteHost(), getRemotePort()), timeout > 0 ? timeout * 1000 : 0);
            } catch (IOException e) {
                try {
                    // Closes the unconnected socket so it does not stay open.
                    s.close();
                } catch (IOException e2) {
                    // The connect failed already.
                }
                throw SocketHandler.socketError(e);
            }
            attach(s);
        }
    }

    /** Runs the connection on a connected socket; TLS, if any, comes first. Caller holds the lock. */
    private void attach(Socket s) throws DerException {
        setSocket(s);
        connectOrDisconnect(true, false);
    }

    /**
     * Active mode: with true, listens on the local host (that of the control connection unless
     * one is set) and a port of PortRange (or DILocalPort, or any), and takes the first connection
     * that comes; with false, stops listening.
     */
    void setListening(boolean listen) throws DerException {
        synchronized (lock) {
            // Keeps at most one listener open; an accept thread still running for an old listener
            // sees it replaced and drops its socket.
            closeListener();
            if (!listen) {
                return;
            }
            // Falls back to the control connection's local host.
            String host = !TextUtil.isEmpty(localHost) ? localHost : ftp.getLocalHost();
            final ServerSocket ss;
            try {
                ss = openListener(InetAddress.getByName(host));
            } catch (IOException e) {
                throw SocketHandler.socketError(e);
            }
            listener = ss;
            Thread t = new Thread(new Runnable() {
                public void run() {
                    accept(ss);
                }
            }, "FTP data listener " + host + ":" + ss.getLocalPort());
            // A daemon thread, so a pending accept does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }
    }

    private ServerSocket openListener(InetAddress address) throws IOException {
        if (portRange.length() == 0) {
            // Backlog 1, since only one connection is expected. A bindPort of 0 takes any free
            // port.
            return new ServerSocket(bindPort, 1, address);
        }
        // The range is "first-last" or one port. For example "5000-5002" tries 5000, 5001 and
        // 5002, then throws the last bind failure. When first is greater than last, no port is
        // tried. A non-numeric range throws NumberFormatException.
        int dash = portRange.indexOf('-');
        int first = Integer.parseInt((dash < 0 ? portRange : portRange.substring(0, dash)).trim());
        int last = dash < 0 ? first : Integer.parseInt(portRange.substring(dash + 1).trim());
        IOException failure = new IOException("No free port in " + portRange + ".");
        for (int port = first; port <= last; port++) {
            try {
                return new ServerSocket(port, 1, address);
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    /** Runs on the listener's thread: takes the server's connection. */
    private void accept(ServerSocket ss) {
        Socket s;
        try {
            // Accepts outside the lock, so that close can close the listener, which makes this
            // throw.
            s = ss.accept();
        } catch (IOException e) {
            // Closed: the transfer was closed or failed before the server connected.
            return;
        }
        synchronized (lock) {
            // The listener was closed or replaced meanwhile.
            if (listener != ss) {
                try {
                    s.close();
                } catch (IOException e) {
                    // Not wanted any more.
                }
                return;
            }
            // Only one connection is taken. Closing the listener wakes the upload thread, which
            // waits while one is open.
            closeListener();
            try {
                setRemoteHost(s.getInetAddress().getHostAddress());
                setRemotePort(s.getPort());
                attach(s);
            } catch (DerException e) {
                // Ends the transfer here, since the connection was never running.
                fail(e);
                endTransfer();
            }
        }
    }

    private void closeListener() {
        if (listener != null) {
            try {
                listener.close();
            } catch (IOException e) {
                // Closing is best effort.
            }
            listener = null;
            // Waiters such as upload test listener and must see it cleared.
            ArrayUtil.wakeAll(lock);
        }
    }

    /** The server's 1xx reply: the transfer may go; an upload starts sending once connected. */
    void startTransfer() {
        synchronized (lock) {
            transferReady = true;
            // Starts at most one upload thread per transfer, and only with an input stream. In the
            // other modes this only marks the transfer as ready.
            if (transferMode == 2 && uploader == null && input != null) {
                uploader = new Thread(new Runnable() {
                    public void run() {
                        upload();
                    }
                }, "FTP upload");
                uploader.setDaemon(true);
                uploader.start();
            }
            ArrayUtil.wakeAll(lock);
        }
    }

    /**
     * Stops listening and closes the connection without waiting for the close, unless wait is
     * set. A transfer cut off this way ends without EndTransfer unless fireEnd is set.
     */
    void close(boolean fireEnd, boolean wait) throws DerException {
        synchronized (lock) {
            // Set first: later failures go unreported, and the upload loop stops.
            closing = true;
            if (!fireEnd) {
                // Clearing started makes endTransfer skip EndTransfer.
                started = false;
            }
            closeListener();
            if (isConnected() || isConnecting()) {
                connectOrDisconnect(false, false);
            }
            ArrayUtil.wakeAll(lock);
            // Waits until the connection, the listener and the upload thread are all gone.
            while (wait && !isClosed()) {
                doEvents();
            }
        }
    }

    /** Whether nothing is left open: no connection, no listener, no upload running. */
    boolean isClosed() {
        synchronized (lock) {
            // The upload thread keeps this false until its run has ended.
            return isDisconnected() && listener == null && (uploader == null || !uploader.isAlive());
        }
    }

    /**
     * After close: a transfer whose connection is gone (or never came) ends now; one still
     * closing ends when its connection has closed.
     */
    void finishTransfer() {
        synchronized (lock) {
            // While a connection is still open, its fireDisconnected ends the transfer instead.
            if (isDisconnected() && listener == null) {
                endTransfer();
            }
        }
    }

    /** The connection is made (TLS included), or could not be. */
    @Override
    public void fireConnected(int code, String description) {
        // A nonzero code is a failed connect or TLS handshake.
        if (code != 0) {
            fail(new DerException(code, description));
            endTransfer();
        } else if (!started && transferMode != 0) {
            started = true;
            ftp.fireStartTransfer(transferMode == 2 ? 0 : 1);
        }
        ArrayUtil.wakeAll(lock);
    }

    @Override
    public void fireDisconnected(int code, String description) {
        if (code != 0) {
            fail(new DerException(code, description));
        }
        // Every disconnect ends the transfer, with or without an error. Repeats are harmless
        // because endTransfer returns in mode 0.
        endTransfer();
    }

    /** Received data: a piece of a download or of a listing. */
    @Override
    public void fireDataIn(byte[] data, boolean eom) {
        // Each piece resets the client's timeout.
        ftp.touchTimeout();
        try {
            if (inflater != null) {
                // Inflates first, because MODE Z wraps the wire form, CRLFs included.
                data = inflate(data);
            }
            // Listings (modes 4 to 6) skip the ASCII conversion; takeLines drops the CR itself.
            // Data received in modes 0 and 2 is ignored.
            if (transferMode >= 4) {
                line.append(data);
                takeLines(false);
            } else if (transferMode == 1 || transferMode == 3) {
                if (ftp.transferType == 1) {
                    data = fromNetAscii(data, false);
                }
                deliver(data);
            }
        } catch (Exception e) {
            fail(e instanceof DerException ? (DerException) e : new DerException(e, 304, "Cannot write the download: " + DerException.describe(e)));
            // Passes false, so the broken download ends without EndTransfer.
            close(false, false);
        }
    }

    private void deliver(byte[] data) throws IOException {
        // Pieces that leave nothing, such as a lone held-back CR, fire no Transfer event.
        if (data.length == 0) {
            return;
        }
        // Mode 1 has no stream: the data goes only to the event.
        if (output != null) {
            output.write(data);
        }
        // Counts local bytes, after inflation and ASCII conversion, so they can differ from the
        // wire bytes.
        count += data.length;
        ftp.fireTransfer(1, count, data);
    }

    /** Hands the whole listing lines (LF ends one, a CR before it is dropped) to the parser; at the end, also the rest. */
    private void takeLines(boolean atEnd) {
        byte[] lf = {'\n'};
        while (true) {
            int at = line.indexOf(lf);
            // A line without an LF waits for more data, unless the transfer has ended. For example
            // "a\r\nb" hands on "a" now and keeps "b".
            if (at < 0 && !(atEnd && line.length() > 0)) {
                return;
            }
            int len = at < 0 ? line.length() : at;
            byte[] b = line.copyRange(0, len);
            line.removeRange(0, at < 0 ? len : len + 1);
            int n = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
            // Empty lines are skipped.
            if (n > 0) {
                ftp.parseDirEntry(ftp.decode(b, 0, n), transferMode);
            }
        }
    }

    private byte[] inflate(byte[] data) throws DataFormatException {
        inflater.setInput(data);
        // The output size is only a first guess of four times the input.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buf = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // Stops once all input is used. A stream that needs a preset dictionary also stops
            // here, so it yields nothing.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** CRLF to this machine's line end; a CR at the end of a piece waits for the next one. */
    private byte[] fromNetAscii(byte[] data, boolean atEnd) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + 1);
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];
            // A CR ending one piece is matched with the next. For example "a\r" then "\nb" give
            // "a", then the line end and "b". A CR not followed by LF stays as it is.
            if (pendingCr) {
                pendingCr = false;
                if (b == '\n') {
                    out.write(LOCAL_EOL, 0, LOCAL_EOL.length);
                    continue;
                }
                out.write('\r');
            }
            if (b == '\r') {
                pendingCr = true;
            } else {
                out.write(b);
            }
        }
        // At the end, a held CR is written out as it is.
        if (atEnd && pendingCr) {
            pendingCr = false;
            out.write('\r');
        }
        return out.toByteArray();
    }

    /** A lone LF to CRLF. */
    private byte[] toNetAscii(byte[] data, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(len + len / 16 + 1);
        for (int i = 0; i < len; i++) {
            // lastUploadByte carries over between chunks, so a CRLF split across two reads is not
            // doubled. "a\nb" becomes "a\r\nb"; "a\r\n" is unchanged.
            if (data[i] == '\n' && lastUploadByte != '\r') {
                out.write('\r');
            }
            out.write(data[i]);
            lastUploadByte = data[i];
        }
        return out.toByteArray();
    }

    /** The transfer is over: the rest of a listing or download goes on, then EndTransfer, then mode 0. */
    private void endTransfer() {
        synchronized (lock) {
            // Makes the end run once per transfer.
            if (transferMode == 0) {
                return;
            }
            try {
                if (transferMode >= 4) {
                    takeLines(true);
                } else if ((transferMode == 1 || transferMode == 3) && ftp.transferType == 1) {
                    // Flushes a CR that fromNetAscii held back.
                    deliver(fromNetAscii(new byte[0], true));
                }
            } catch (Exception e) {
                fail(new DerException(e, 304, "Cannot write the download: " + DerException.describe(e)));
            }
            // Taken before the mode is reset to 0.
            int direction = transferMode == 2 ? 0 : 1;
            if (started) {
                started = false;
                ftp.fireEndTransfer(direction);
            }
            // Last: wakes the waiters, and later data is ignored.
            setTransferMode(0);
        }
    }

    /** Keeps the first failure of the transfer for the client's action, unless the transfer was closed. */
    private void fail(DerException e) {
        // Only the first failure is kept.
        if (!closing && ftp.getPendingError() == null) {
            ftp.setPendingError(e);
        }
    }

    /** Runs on the upload thread: waits for the connection and the 1xx reply, sends, then closes. */
    private void upload() {
        synchronized (lock) {
            // Waits while the connection is still being made, while active mode is still
            // listening, or until the 1xx reply. It polls every 100 ms.
            while (!closing && (isConnecting() || listener != null || isConnected() && !transferReady)) {
                ArrayUtil.waitOn(lock, 100);
            }
            // The connection failed or was closed, so nothing is sent.
            if (closing || !isConnected()) {
                return;
            }
        }
        Deflater deflater = compression ? new Deflater(compressionLevel) : null;
        try {
            // The OutBufferSize, or 64 KiB when that is not positive.
            byte[] buf = new byte[getOutBufferSize() > 0 ? getOutBufferSize() : 65536];
            long lastData = System.currentTimeMillis();
            while (!closing) {
                int n = input.read(buf);
                if (n < 0) {
                    // For example, with a limit of 1 the upload waits until 1000 ms have passed
                    // since the last data.
                    if (realTimeUpload && System.currentTimeMillis() - lastData < realTimeUploadAgeLimit * 1000L) {
                        ArrayUtil.waitOn(lock, 100);
                        continue;
                    }
                    break;
                }
                if (n == 0) {
                    continue;
                }
                lastData = System.currentTimeMillis();
                byte[] chunk = new byte[n];
                System.arraycopy(buf, 0, chunk, 0, n);
                // ASCII conversion comes before deflating, so MODE Z compresses the wire form.
                byte[] wire = ftp.transferType == 1 ? toNetAscii(chunk, n) : chunk;
                if (deflater != null) {
                    deflater.setInput(wire);
                    sendDeflated(deflater, false);
                } else {
                    sendBytes(wire, 0, wire.length);
                }
                ftp.touchTimeout();
                // Counts the bytes read from the stream, not the wire bytes.
                count += n;
                ftp.fireTransfer(0, count, chunk);
            }
            // A closed upload's zlib stream is left unfinished.
            if (deflater != null && !closing) {
                deflater.finish();
                sendDeflated(deflater, true);
            }
        } catch (IOException e) {
            fail(new DerException(e, 305, "Cannot read from stream: " + DerException.describe(e)));
        } catch (DerException e) {
            fail(e);
        } finally {
            if (deflater != null) {
                // end releases the Deflater's native memory on every path.
                deflater.end();
            }
        }
        // The close tells the server that the file is complete; its disconnect ends the transfer.
        synchronized (lock) {
            if (!closing) {
                // The close is the end of file for the server.
                connectOrDisconnect(false, false);
            }
        }
    }

    private void sendDeflated(Deflater deflater, boolean finishing) throws DerException {
        byte[] out = new byte[65536];
        // Without finishing, deflates until the input is taken; the Deflater may keep some of it
        // until later input or finish. When finishing, deflates until the end of the zlib stream
        // is out.
        while (finishing ? !deflater.finished() : !deflater.needsInput()) {
            int n = deflater.deflate(out);
            if (n > 0) {
                sendBytes(out, 0, n);
            }
        }
    }
}
