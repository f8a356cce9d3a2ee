package ZalriVia;

import java.util.Vector;

/**
 * Base of the library's components: the lock that their threads share, the last error, the
 * operation timer (Timeout, in seconds) and the wait that blocking calls make on the lock, the
 * owner thread that events are moved to, and the "Name[=value]" configuration entry.
 * <p>
 * A blocking call holds the lock and calls {@link #doEvents()} until its condition holds; the wait
 * releases the lock, so the component's other threads (socket reader, TLS handshake) can report.
 */
abstract class ComponentBase {

    /**
     * Shared by every component. Writing into them changes them for all.
     */
    protected static final byte[] emptyBytes = new byte[0];

    protected static final byte[] crlf = {'\r', '\n'};

    protected static final byte[] newline = {'\n'};

    /** Longest single wait of {@link #doEvents()}, in ms; the threads that report also wake it. */
    private static final int WAIT_SLICE = 100;

    /** Monitor shared by the component and its threads. */
    protected final Object lock;

    protected DerException lastError = null;

    /** Thread that events are fired on, or null to fire them on whichever thread raises them. */
    protected Thread ownerThread = null;

    /** Operation timeout in seconds; 0 waits without limit. */
    protected int timeout = 60;

    /** When the running operation's timer started (ms), or 0 when no timer runs. */
    protected long timeoutStart = 0L;

    /** Set when a wait ran past the timeout, until {@link #handleTimeout()} clears it. */
    protected boolean timedOut = false;

    /** Set once {@link #releaseResources()} ran. */
    protected boolean released = false;

    /** When set, the component offers no TLS. */
    protected boolean sslDisabled = false;

    /** Charset of the component's text. */
    protected TextEncoder charset = new TextEncoder("UTF-8");

    protected Object ownerObject;

    /** Errors raised on other threads, waiting to be fired on the owner thread. */
    private final Vector pendingErrors = new Vector();

    protected ComponentBase(Object owner) {
        // Each component gets its own monitor unless a constructor is given one to share.
        this(owner, new Object());
    }

    /** Shares another component's lock, for a component that works as that one's part. */
    protected ComponentBase(Object owner, Object lock) {
        ownerObject = owner;
        this.lock = lock;
    }

    public void setOwnerObject(Object value) {
        ownerObject = value;
    }

    /**
     * Applies a configuration setting, "Name=value", or reads one, "Name".
     *
     * @return the value for a read, "" for a set.
     */
    public String config(String setting) throws DerException {
        synchronized (lock) {
            // Runs under the lock, so a setting does not change while the component's threads use
            // it.
            return handleConfig(new ConfigProperty(setting));
        }
    }

    /**
     * Handles the settings subclasses leave over: CodePage (the charset name). Other names read
     * as "" and are ignored when set.
     */
    protected String handleConfig(ConfigProperty prp) throws DerException {
        if (prp.matches("CodePage")) {
            if (prp.isGet()) {
                return charset.getName();
            }
            charset = new TextEncoder(prp.getString());
        }
        return "";
    }

    public void setTimeout(int value) {
        timeout = value;
    }

    /** Starts the operation timer. */
    void startTimeout() {
        timeoutStart = System.currentTimeMillis();
        // A new operation clears the flag a previous timeout left.
        timedOut = false;
    }

    /** Called once an operation that timed out has ended; clears the timeout. */
    void handleTimeout() {
        timedOut = false;
    }

    /**
     * Waits on the lock for up to ms milliseconds, or until woken.
     *
     * @throws DerException 301 when no time is left (ms is 0 or less).
     */
    void waitFor(int ms) throws DerException {
        if (ms <= 0) {
            // Flagged before throwing, so handleTimeout later knows the operation timed out.
            timedOut = true;
            throw new DerException(301, "Timeout.");
        }
        // Reached from doEvents, which holds the lock.
        ArrayUtil.waitOn(lock, ms);
    }

    /**
     * One step of a blocking call: waits briefly on the lock so other threads can report.
     *
     * @throws DerException 301 when the running timer has passed Timeout; the error another
     *     thread set while this call waited.
     */
    void doEvents() throws DerException {
        synchronized (lock) {
            int ms = WAIT_SLICE;
            // The timer caps the wait only while it runs and Timeout is above 0. Otherwise each
            // step waits the full slice.
            if (timeoutStart != 0L && timeout > 0) {
                long left = timeoutStart + timeout * 1000L - System.currentTimeMillis();
                // Clamped to 0..100 before the cast, so a long time left cannot overflow the int.
                // With Timeout 60 and 59.95 s gone, left is 50 and the wait is 50 ms. Once time is
                // past, ms is 0 and waitFor throws 301.
                ms = (int) Math.max(0, Math.min(left, WAIT_SLICE));
            }
            // Compared by identity, so only an error set during this wait is thrown; an older
            // lastError does not throw again on every step.
            DerException before = lastError;
            waitFor(ms);
            if (lastError != null && lastError != before) {
                throw lastError;
            }
        }
    }

    /** A connection began: wakes the threads that wait on the lock for it. */
    void beginSession() {
        ArrayUtil.wakeAll(lock);
    }

    /** A connection ended: wakes the threads that wait on the lock for it. */
    void endSession() {
        ArrayUtil.wakeAll(lock);
    }

    public DerException getLastError() {
        return lastError;
    }

    /** Sets the last error; null clears it, and other exceptions are wrapped. */
    public void setLastError(Exception e) {
        if (e == null || e instanceof DerException) {
            // A null argument clears the error.
            lastError = (DerException) e;
        } else {
            lastError = new DerException(e);
        }
    }

    public boolean isFireFromMasterThread() {
        return ownerThread != null;
    }

    /**
     * With true, the calling thread becomes the owner thread: events raised on other threads wait
     * until it fires them from its next wait. With false, events fire on the thread that raises
     * them.
     */
    public void setFireFromMasterThread(boolean value) {
        // Whichever thread calls this with true becomes the owner.
        ownerThread = value ? ArrayUtil.currentThread() : null;
    }

    /** Reports an error to the listeners, moved to the owner thread if there is one. */
    void reportError(DerException e) {
        // Fires at once when there is no owner thread or the caller is the owner.
        if (ownerThread != null && ArrayUtil.currentThread() != ownerThread) {
            synchronized (lock) {
                pendingErrors.addElement(e);
                // Wakes the owner's wait so it can fire the queued error.
                ArrayUtil.wakeAll(lock);
            }
            return;
        }
        fireError(e.getCode(), e.getMessage());
    }

    /** Fires the errors other threads queued for the owner thread. */
    void processPending() {
        while (true) {
            DerException e;
            // One error is taken under the lock and fired outside it. Listeners therefore run
            // without the lock, and errors they queue are fired by the same loop, in queue order.
            synchronized (lock) {
                if (pendingErrors.isEmpty()) {
                    return;
                }
                e = (DerException) pendingErrors.remove(0);
            }
            fireError(e.getCode(), e.getMessage());
        }
    }

    /** Error event; components with listeners override it. */
    public void fireError(int code, String description) {
    }

    /** Drops queued events and the owner thread; the component is not used afterwards. */
    void releaseResources() {
        synchronized (lock) {
            // Queued errors are dropped, not fired.
            pendingErrors.removeAllElements();
            ownerThread = null;
            released = true;
        }
    }

    /** Closes the component; subclasses disconnect first when asked to wait. */
    public void disconnectAndClose(boolean waitForDisconnect) {
        releaseResources();
    }

    public void dispose() throws DerException {
        // Asks to wait for the disconnect.
        disconnectAndClose(true);
    }
}
