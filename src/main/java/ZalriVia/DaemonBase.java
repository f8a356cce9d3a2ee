package ZalriVia;

import java.util.Hashtable;

/**
 * Base of the daemon that serves the driver. A subclass checks its license before it calls start.
 */
public abstract class DaemonBase {

    /** Set once the runtime license check has passed. */
    protected boolean licensed;

    /** The connection string of the driver sessions. */
    protected String connectionString;

    /** The TCP port to serve on (DaemonLauncher's port option); 0 takes a free one. */
    protected int port = DaemonLauncher.DEFAULT_PORT;

    private ConnectionServer server;

    /**
     * Refuses to go on unless the daemon is licensed: the license type is the one of the key
     * installed on this machine, empty when none is.
     */
    protected void checkLicense(String licenseType, String product) throws Exception {
        if (licensed) {
            return;
        }
        if (StringUtils.isNullOrEmpty(licenseType)) {
            throw new Exception("No license for " + product + " was found on this machine."
                    + " Install one with the -" + DaemonLauncher.OPTION_LICENSE + " option.");
        }
        throw new Exception("The " + licenseType + " license for " + product + " is not valid on this machine.");
    }

    /**
     * Serves the driver to SQL Server (TDS) clients: listens on the port; each client's session
     * runs its SQL through a driver connection made from the connection string cp. Returns once
     * listening; the serving goes on until {@link #stop}.
     */
    public void start(String cp) throws Exception {
        connectionString = cp;
        // Keyed by connection id; Hashtable's methods are synchronized.
        final Hashtable<String, SessionContext> sessions = new Hashtable<String, SessionContext>();
        final ConnectionServer s = new ConnectionServer(new EventHandler() {
            private int lastSessionId;

            public void onAccept(String remoteAddress, int remotePort, boolean[] accept) {
            }

            public void onData(String connectionId, byte[] data, boolean eol) {
                SessionContext session = sessions.get(connectionId);
                // A session is made on the client's first data, not on accept, so a client that
                // never sends has none.
                if (session == null) {
                    // Session ids count from 1 for each start.
                    session = new SessionContext(server, connectionId, connectionString, ++lastSessionId);
                    sessions.put(connectionId, session);
                }
                session.receive(data);
            }

            public void onClosed(String connectionId, int code, String description) {
            }

            public void onFailed(String connectionId, int code, String description) {
            }

            public void onError(String connectionId, int code, String description) {
            }

            public void onDone(String connectionId) {
                // Removed before closing, so later data for that id starts a new session.
                SessionContext session = sessions.remove(connectionId);
                if (session != null) {
                    session.close();
                }
            }
        }, null);
        // 0 takes a free port; getPort then reports the one taken.
        s.setLocalPort(port);
        // server is set before listening starts, so the first onData never sees null.
        synchronized (this) {
            server = s;
            s.setListening(true);
        }
    }

    /** The port the daemon listens on (the one taken, when the port option is 0). */
    public int getPort() {
        // Only valid between start and stop; stop sets server to null.
        return server.getLocalPort();
    }

    /** Stops serving: ends every session and stops listening. */
    public synchronized void stop() {
        server.shutdown();
        server = null;
        // Wakes every waitUntilStopped caller.
        notifyAll();
    }

    /** Waits until the daemon is stopped. */
    public synchronized void waitUntilStopped() throws InterruptedException {
        // The loop re-checks after each wake, so only a real stop ends the wait.
        while (server != null) {
            wait();
        }
    }
}
