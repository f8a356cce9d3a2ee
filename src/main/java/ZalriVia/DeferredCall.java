package ZalriVia;

/**
 * Queues one session callback so it can be run later under the session lock. A state of 0 means
 * nothing is pending.
 */
class DeferredCall {
    private SmsSessionBase session;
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
    DeferredCall(SmsSessionBase session) {
        this.session = session;
        this.lock = session.lock;
    }

    void setFour(DerException e) {
        state = 4;
        error = e;
    }

    void setSeven(String name, DerException e) {
        state = 7;
        this.name = name;
        error = e;
    }

    void setFive(DerException e) {
        state = 5;
        error = e;
    }

    void setThree(byte[] data, String s1, String s2, String s3, boolean[] flags) {
        state = 3;
        this.data = data;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
        this.flags = flags;
    }

    void setTwo(String s) {
        state = 2;
        s3 = s;
    }

    /**
     * The two extra arguments are kept until a setEight call clears them.
     */
    void setSix(DerException e, Object first, Object second) {
        state = 6;
        error = e;
        firstArg = first;
        secondArg = second;
    }

    /**
     * Clears the extra arguments, so references from an earlier setSix are not held.
     */
    void setEight(DerException e) {
        state = 8;
        error = e;
        firstArg = null;
        secondArg = null;
    }

    /**
     * Runs the pending callback once. Threads waiting on the lock are woken even when no state was
     * set.
     */
    void run() {
        synchronized (lock) {
            int currentState = state;
            // State is reset before dispatch, so isDone() is already true while the callback runs.
            // A setter called from inside the callback queues a new call rather than being lost.
            state = 0;

            switch (currentState) {
                case 2:
                    session.processText(s3);
                    break;
                case 3:
                    session.processData(data, s1, s2, s3, flags);
                    break;
                case 4:
                    session.processError(error);
                    break;
                case 5:
                    session.processFailure(error);
                    break;
                case 6:
                    session.processErrorWithArgs(error, firstArg, secondArg);
                    break;
                case 7:
                    session.processNamedError(name, error);
                    break;
                case 8:
                    session.processReset(error);
                    break;
            }

            ThreadUtil.wakeAll(lock);
        }
    }

    /**
     * Reads state without taking the lock, so callers should check it while holding the lock.
     */
    boolean isDone() {
        return state == 0;
    }
}
