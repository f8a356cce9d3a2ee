package ZalriVia;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * One client of a {@link ConnectionServer}, on the socket the server accepted, in server-side TLS
 * when its SSL start mode asks for it.
 * <p>
 * Its socket and TLS threads only queue what happens, holding no lock but the session's own. The
 * session's thread, in {@link #process}, holds the server's lock (waiting releases it) and passes
 * the queue on to the server. So the server's events never run two at a time, and the locks are
 * only ever taken server first, then a session: an event handler may send to any connection.
 */
class SslConnection extends SmsSessionBase {

    /** How often the session's thread looks at its queue, in ms. */
    private static final int POLL_MS = 10;

    /**
     * Event kinds, stored first in each queued event: {kind, code, text, data, flag}.
     */
    private static final int DATA = 1;

    private static final int ERROR = 2;

    private static final int MESSAGE = 3;

    private static final int CERTIFICATE = 4;

    private static final int CLOSED = 5;

    private static final int FAILED = 6;

    private final ConnectionServer server;

    private final Object serverLock;

    private final String id;

    /** The accepted socket; closed at the end in case the session never started on it. */
    private final Socket accepted;

    /** Queued events, in order; synchronized on itself. */
    private final Vector events = new Vector();

    /** Set once a failure has been queued, so it is reported once. */
    private boolean failed = false;

    /** Set once the end has been reported and the ID freed. */
    private volatile boolean done = false;

    SslConnection(ConnectionServer server, Socket socket, Object lock, String id) {
        // No listener: the session's events come through the overrides below.
        super(null, socket, server);
        this.server = server;
        this.serverLock = lock;
        this.id = id;
        this.accepted = socket;
    }

    /** The server's lock, which the session's thread holds while it runs. */
    public Object getLock() {
        return serverLock;
    }

    /**
     * With untilDone false, this only delivers what is queued. With true, it starts the session if
     * needed and delivers until the end has been reported.
     */
    public void process(boolean untilDone, boolean abort) {
        synchronized (serverLock) {
            if (abort) {
                abort();
            }
            // The done test keeps a finished session from being started again.
            if (untilDone && !isActive() && !done) {
                start();
            }
            while (true) {
                deliver();
                if (done || !untilDone) {
                    return;
                }
                // Waiting releases the server's lock, so other sessions and handlers can run.
                // Posting never notifies this lock, so POLL_MS bounds how late an event is
                // delivered.
                ArrayUtil.waitOn(serverLock, POLL_MS);
            }
        }
    }

    /** Starts reading the socket, and the TLS handshake if the SSL start mode asks for it. */
    private void start() {
        synchronized (lock) {
            // A close requested before the start is reported as an ordinary close with code 0, and
            // nothing is opened.
            if (closing) {
                post(CLOSED, 0, "OK", null, false);
                return;
            }
            setActive(true);
            try {
                loadCertificate();
                // Never waits: the socket's own thread completes the connect and any handshake.
                connectOrDisconnect(true, false);
            } catch (DerException e) {
                // A certificate or connect failure becomes a single FAILED event, like a failed
                // handshake.
                fireConnected(e.getCode(), e.getMessage());
            }
        }
    }

    /** Passes the queued events on to the server. Caller holds the server's lock. */
    private void deliver() {
        // Checked on every pass because a CLOSED or FAILED event ends the session, and anything
        // queued after it is dropped.
        while (!done) {
            Object[] e;
            synchronized (events) {
                if (events.isEmpty()) {
                    return;
                }
                // Only the removal holds the queue's lock; the handler runs outside it, so socket
                // threads can keep posting meanwhile.
                e = (Object[]) events.remove(0);
            }
            int kind = ((Integer) e[0]).intValue();
            int code = ((Integer) e[1]).intValue();
            String text = (String) e[2];
            try {
                switch (kind) {
                    case DATA:
                        server.sendBytesTo(id, (byte[]) e[3], ((Boolean) e[4]).booleanValue());
                        break;
                    case ERROR:
                        server.reportError(id, code, text);
                        break;
                    case MESSAGE:
                        server.sendToListener(id, text);
                        break;
                    case CERTIFICATE:
                        Object[] request = (Object[]) e[3];
                        try {
                            server.sendSecure(id, (byte[]) request[0], (String) request[1], (String) request[2], text,
                                    (boolean[]) request[3]);
                        } finally {
                            // Tells the waiting handshake thread that the answer is in.
                            request[0] = null;
                            ArrayUtil.wakeAll(lock);
                        }
                        break;
                    case CLOSED:
                        try {
                            server.onConnectionClosed(id, code, text);
                        } finally {
                            // In a finally block, so the session ends even when the close handler
                            // throws.
                            finish();
                        }
                        break;
                    default:
                        try {
                            server.onConnectionError(id, code, text);
                        } finally {
                            finish();
                        }
                        break;
                }
            } catch (RuntimeException ex) {
                // An exception thrown by an event handler does not stop the session; it is reported.
                if (kind != ERROR) {
                    DerException d = ex instanceof DerException ? (DerException) ex : new DerException(ex);
                    server.reportError(id, d.getCode(), d.getMessage());
                }
            }
        }
    }

    /** Drops the session: frees its ID and reports it done. */
    private void finish() {
        // Set first, so post() drops whatever the closing socket reports during the teardown
        // below.
        done = true;
        setActive(false);
        server.connections.remove(id);
        server.pendingClose.removeElement(id);
        disconnectAndClose(false);
        try {
            // Already closed, unless the session never started on it.
            accepted.close();
        } catch (IOException e) {
            // Closed all the same.
        }
        server.onConnectionDone(id);
        // Cleared after the done flag because post() reads it without the queue's lock; an event
        // can slip in just before.
        synchronized (events) {
            events.clear();
        }
        // Wakes any thread waiting on the server's lock, such as process() with untilDone.
        ArrayUtil.wakeAll(serverLock);
    }

    private void post(int kind, int code, String text, Object data, boolean flag) {
        if (done) {
            return;
        }
        synchronized (events) {
            events.addElement(new Object[] {Integer.valueOf(kind), Integer.valueOf(code), text, data,
                Boolean.valueOf(flag)});
        }
    }

    @Override
    public void fireDataIn(byte[] data, boolean eol) {
        post(DATA, 0, null, data, eol);
    }

    /** Reports a failed connect or TLS handshake; a connect that succeeded needs no event. */
    @Override
    public void fireConnected(int code, String description) {
        // The check and the flag are set under one lock, so connect and handshake failures from
        // different threads yield one FAILED event.
        synchronized (events) {
            if (code == 0 || failed) {
                return;
            }
            failed = true;
        }
        post(FAILED, code, description, null, false);
    }

    @Override
    public void fireDisconnected(int code, String description) {
        post(CLOSED, code, description, null, false);
    }

    @Override
    public void fireError(int code, String description) {
        post(ERROR, code, description, null, false);
    }

    /** Messages of the TLS layer go to the server's SslListener. */
    @Override
    public void sendMessage(String msg) {
        if (server.sslEventsEnabled) {
            post(MESSAGE, 0, msg, null, false);
        }
    }

    /**
     * A client's certificate: after the connection's own checks, the server's SslListener decides,
     * on the session's thread, while the handshake thread waits here (releasing the session's lock).
     */
    @Override
    public void onSslServerAuthentication(byte[] cert, String host, String protocol, String status, boolean[] accept) {
        // The connection's own checks run first, so accept[0] already holds their verdict when the
        // listener sees it.
        super.onSslServerAuthentication(cert, host, protocol, status, accept);
        if (!server.sslEventsEnabled) {
            return;
        }
        // request[0] is the certificate, and it also serves as the not-yet-answered flag.
        Object[] request = new Object[] {cert, host, protocol, accept};
        post(CERTIFICATE, 0, status, request, false);
        // The wait also ends once the session is done or closing, so a handshake whose question
        // will never be delivered does not hang; accept keeps its last value.
        while (request[0] != null && !done && !closing) {
            ArrayUtil.waitOn(lock, POLL_MS);
        }
    }
}
