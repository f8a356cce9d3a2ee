package ZalriVia;

import java.util.Vector;

/**
 * The events an {@link FtpClient}'s data connection raises on its own threads, held until the
 * client's event thread (the one running the action) fires them from its next wait. The thread
 * that queued an event waits until it has been fired, so events keep their order and the data
 * they carry stays valid.
 */
class EventQueue {

    private static final int START = 0;

    private static final int TRANSFER = 1;

    private static final int END = 2;

    private static final int DIR_LIST = 3;

    private final FtpClient client;

    private final Object lock;

    private final Vector events = new Vector();

    private boolean dispatching = false;

    EventQueue(FtpClient client, Object lock) {
        this.client = client;
        this.lock = lock;
    }

    /** True once every queued event has been fired. */
    boolean isEmpty() {
        synchronized (lock) {
            return events.isEmpty();
        }
    }

    void queueStartTransfer(int direction) {
        add(new Object[] {START, direction});
    }

    void queueTransfer(int direction, long bytesTransferred, byte[] data) {
        add(new Object[] {TRANSFER, direction, bytesTransferred, data});
    }

    void queueEndTransfer(int direction) {
        add(new Object[] {END, direction});
    }

    void queueDirList(String entry, String fileName, boolean isDirectory, long fileSize, String fileTime) {
        add(new Object[] {DIR_LIST, entry, fileName, isDirectory, fileSize, fileTime});
    }

    private void add(Object[] event) {
        synchronized (lock) {
            events.addElement(event);
            ArrayUtil.wakeAll(lock);
        }
    }

    /**
     * Fires the queued events in order, on the calling thread (the client's event thread). An
     * event leaves the queue once fired, even when the listener throws; a call made from inside a
     * listener does nothing.
     */
    void dispatch() {
        synchronized (lock) {
            if (dispatching) {
                return;
            }
            dispatching = true;
            try {
                while (!events.isEmpty()) {
                    Object[] e = (Object[]) events.firstElement();
                    try {
                        fire(e);
                    } finally {
                        events.removeElementAt(0);
                        ArrayUtil.wakeAll(lock);
                    }
                }
            } finally {
                dispatching = false;
            }
        }
    }

    private void fire(Object[] e) {
        switch (((Integer) e[0]).intValue()) {
            case START:
                client.fireStartTransfer(((Integer) e[1]).intValue());
                break;
            case TRANSFER:
                client.fireTransfer(((Integer) e[1]).intValue(), ((Long) e[2]).longValue(), (byte[]) e[3]);
                break;
            case END:
                client.fireEndTransfer(((Integer) e[1]).intValue());
                break;
            default:
                client.addListEntry((String) e[1], (String) e[2], ((Boolean) e[3]).booleanValue(),
                        ((Long) e[4]).longValue(), (String) e[5]);
                break;
        }
    }
}
