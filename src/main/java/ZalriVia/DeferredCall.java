package ZalriVia;

/**
 * Queues one session callback so it can be run later under the session lock. A state of 0 means
 * nothing is pending.
 */
class DeferredCall {
    private Connection session;
    private Object lock;

    private String name;
    private byte[] data;
    private String s1;
    private String s2;
    private String s3;
    private boolean[] flags;

    private int state;
    private DerException error;
    private Object firstArg;
    private Object secondArg;

    /**
     * Shares the session's lock object, so run() is serialized with other code that syncs on it.
     */
    DeferredCall(Connection session) {
        this.session = session;
        this.lock = session.lock;
    }

    void postSslComplete(DerException e) {
        state = 4;
        error = e;
    }

    void postConnectionStatus(String name, DerException e) {
        state = 7;
        this.name = name;
        error = e;
    }

    void postConnected(DerException e) {
        state = 5;
        error = e;
    }

    void postSslServerAuthentication(byte[] data, String s1, String s2, String s3, boolean[] flags) {
        state = 3;
        this.data = data;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.flags = flags;
    }

    void postMessage(String s) {
        state = 2;
        s3 = s;
    }

    /**
     * The two extra arguments are kept until a postDisconnected call clears them.
     */
    void postSslHandshake(DerException e, Object first, Object second) {
        state = 6;
        error = e;
        firstArg = first;
        secondArg = second;
    }

    /**
     * Clears the extra arguments, so references from an earlier postSslHandshake are not held.
     */
    void postDisconnected(DerException e) {
        state = 8;
        error = e;
        firstArg = null;
        secondArg = null;
    }

    /**
     * Runs the pending callback once. Threads waiting on the lock are woken even when no state was
     * set.
     */
    void process() {
        synchronized (lock) {
            int currentState = state;
            // State is reset before dispatch, so isEmpty() is already true while the callback runs.
            // A setter called from inside the callback queues a new call rather than being lost.
            state = 0;

            switch (currentState) {
                case 2:
                    session.sendMessage(s3);
                    break;
                case 3:
                    session.onSslServerAuthentication(data, s1, s2, s3, flags);
                    break;
                case 4:
                    session.onSslComplete(error);
                    break;
                case 5:
                    session.connected(error);
                    break;
                case 6:
                    session.fireSslHandshakeComplete(error, firstArg, secondArg);
                    break;
                case 7:
                    session.connectionStatus(name, error);
                    break;
                case 8:
                    session.disconnected(error);
                    break;
            }

            ArrayUtil.wakeAll(lock);
        }
    }

    /**
     * Reads state without taking the lock, so callers should check it while holding the lock.
     */
    boolean isEmpty() {
        return state == 0;
    }
}
