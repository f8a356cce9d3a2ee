package ZalriVia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A UDP request and response component (RADIUS): {@link #transmit()} sends the datagram queued by
 * {@link #sendMessage(byte[])} from a fresh local socket to the remote host and port, and each call of
 * {@link #processResponseLoop()} hands one answer to {@link #onDataReceived}. Timeout (seconds) counts from
 * setBusy(true).
 */
abstract class RadiusBase extends ComponentBase {

    /**
     * One helper shared by every instance.
     */
    private static final SocketHelper SOCKETS = new SocketHelper();

    /** Largest RADIUS packet (RFC 2865). */
    private static final int MAX_PACKET = 4096;

    /** The server's name or address; null is the loopback address. */
    private String remoteHost;
    private int remotePort;
    private byte[] message;
    private DatagramSocket socket;
    /** The error the subclass met in onDataReceived, thrown by processResponseLoop. */
    private CertificateException pendingError;

    /** Both arguments name the component's owner, as for Connection; a UDP component keeps the second. */
    protected RadiusBase(Object eventOwner, Object owner) {
        // eventOwner is not kept; only owner goes to the base class.
        super(owner);
    }

    public void setRemoteHost(String value) {
        remoteHost = value;
    }

    public void setPort(int value) {
        remotePort = value;
    }

    /** Starts (true) or stops (false) the operation timer. */
    protected void setBusy(boolean busy) {
        if (busy) {
            startTimeout();
            pendingError = null;
        } else {
            // A zero start means no timer, so processResponseLoop then waits without a limit.
            timeoutStart = 0L;
        }
    }

    /** Queues the datagram that {@link #transmit()} sends. */
    protected void sendMessage(byte[] data) {
        message = data;
    }

    /**
     * Sends the queued datagram from a new local socket, connected to the remote host and port, so that only their
     * answers to this request are received.
     *
     * @throws CertificateException if the host is unknown or the datagram cannot be sent
     */
    protected void transmit() throws CertificateException {
        // The previous socket is closed first, so each request uses a new local port and old
        // answers are not read.
        close();
        try {
            socket = SOCKETS.createDatagramSocket(null, 0, false);
            SOCKETS.connect(socket, InetAddress.getByName(remoteHost), remotePort);
            socket.send(new DatagramPacket(message, message.length));
        } catch (IOException e) {
            throw error(e);
        }
    }

    /**
     * Receives one datagram and hands it to {@link #onDataReceived}.
     *
     * @throws CertificateException 301 when Timeout runs out first; the error passed to {@link #handleError}
     */
    protected void processResponseLoop() throws CertificateException {
        // A longer datagram is cut to the buffer's size by receive.
        byte[] buffer = new byte[MAX_PACKET];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            // 0 makes receive wait without a limit; used when no timer runs or Timeout is not
            // positive.
            int ms = 0;
            if (timeoutStart != 0L && timeout > 0) {
                // Time left from setBusy, at least 1 ms because 0 would mean no limit. For example
                // Timeout 5 with 4200 ms gone gives 800.
                ms = (int) Math.max(1, timeoutStart + timeout * 1000L - System.currentTimeMillis());
            }
            socket.setSoTimeout(ms);
            socket.receive(packet);
        } catch (SocketTimeoutException e) {
            timedOut = true;
            throw new CertificateException(e, 301, "Timeout.");
        } catch (IOException e) {
            throw error(e);
        }
        // Only the bytes received are passed on.
        onDataReceived(Arrays.copyOf(buffer, packet.getLength()), packet.getAddress().getHostAddress(),
                packet.getPort());
        // An error that handleError recorded during onDataReceived is thrown once it returns, and
        // cleared so it is thrown only once.
        if (pendingError != null) {
            CertificateException e = pendingError;
            pendingError = null;
            throw e;
        }
    }

    /** Reports an error met while handling a datagram, and makes the running processResponseLoop throw it. */
    protected void handleError(CertificateException e) {
        setLastError(e);
        pendingError = e;
        reportError(e);
    }

    /** Closes the local socket. */
    public void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /** A datagram from the server: its bytes, and the address and port it came from. */
    public abstract void onDataReceived(byte[] data, String sourceAddress, int sourcePort);

    private static CertificateException error(IOException e) {
        DerException mapped = SocketHandler.socketError(e);
        return new CertificateException(e, mapped.getCode(), mapped.getMessage());
    }
}
