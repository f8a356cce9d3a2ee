package ZalriVia;

import java.awt.AWTEvent;
import java.awt.EventQueue;

/**
 * Event queue that resets the shared EventState fields when it is popped or replaced.
 */
class ClearingEventQueue extends EventQueue {
    protected void dispatchEvent(AWTEvent e) {
        super.dispatchEvent(e);
    }

    /**
     * Resets the EventState source first, so its cleanup runs before the new queue takes over.
     */
    public void push(EventQueue queue) {
        EventState.source = null;
        super.push(queue);
    }

    protected void pop() {
        super.pop();
        EventState.source = null;
    }

    public AWTEvent getNextEvent() throws InterruptedException {
        // Drops the recorded last event only for nested dispatch (depth above 1) on the dispatch
        // thread.
        if (EventState.lastEvent != null &&
            EventState.depth > 1 &&
            EventQueue.isDispatchThread()) {
            EventState.lastEvent = null;
        }

        return super.getNextEvent();
    }
}
