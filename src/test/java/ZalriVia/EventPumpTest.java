/*
 * Runs headless and checks two pieces of event plumbing. ClearingEventQueue, pushed onto the
 * system queue, keeps or drops EventState.lastEvent by pump depth and leaves EventState.source
 * null once popped. ListenerFactory builds an adapter that forwards each callback to an
 * EventSource. EventState is static and shared, so its fields are reset after every test.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EventPumpTest {

    static {
        // Set in a static initializer so the property is in place before any AWT class reads it
        // when the toolkit is first used.
        System.setProperty("java.awt.headless", "true");
    }

    @AfterEach
    void resetState() {
        EventState.source = null;
        EventState.lastEvent = null;
        EventState.depth = 0;
    }

    @Test
    void queueDispatchesAndClearsThePumpState() throws Exception {
        ClearingEventQueue queue = new ClearingEventQueue();
        // Pushing makes the new queue the system queue, and the finally block pops it even when
        // the task fails.
        Toolkit.getDefaultToolkit().getSystemEventQueue().push(queue);
        Object[] seen = new Object[4];
        try {
            // The task runs on the event dispatch thread and posts and takes events there by hand.
            // The checked InterruptedException is wrapped because a Runnable cannot throw it.
            EventQueue.invokeAndWait(() -> {
                seen[0] = Toolkit.getDefaultToolkit().getSystemEventQueue();
                try {
                    // a pump one level deep keeps the last event; a nested one drops it
                    AWTEvent first = new ActiveEventTask();
                    EventState.lastEvent = first;
                    EventState.depth = 1;
                    queue.postEvent(first);
                    seen[1] = queue.getNextEvent();
                    seen[2] = EventState.lastEvent;
                    EventState.depth = 2;
                    queue.postEvent(new ActiveEventTask());
                    queue.getNextEvent();
                    seen[3] = EventState.lastEvent;
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            // source is set only after the task has run and must be null again after pop.
            EventState.source = this;
        } finally {
            queue.pop();
        }
        assertSame(queue, seen[0]);
        assertSame(seen[1], seen[2]);
        assertTrue(seen[1] instanceof ActiveEventTask);
        assertNull(seen[3]);
        assertNull(EventState.source);
        assertTrue(Toolkit.getDefaultToolkit().getSystemEventQueue() != queue);
    }

    @Test
    void listenerForwardsEventsToItsSource() {
        List<String> got = new ArrayList<>();
        EventSource source = new EventSource() {
            public void fireData(byte[] data, String status, String hint, String detail, boolean[] accept) {
                got.add(new String(data) + " " + status + " " + hint + " " + detail);
                accept[0] = true;
            }

            public void fireText(String text) {
                got.add(text);
            }

            public void fireError(CertificateException error, Object x, Object y) {
                got.add(error.getMessage() + " " + x + " " + y);
            }
        };
        ListenerAdapter adapter = ListenerFactory.create(source, this);
        assertTrue(adapter instanceof PreferredListenerAdapter);
        boolean[] accept = {false};
        // The accept array is an out-parameter: the source sets its first element, and the caller
        // sees the change.
        adapter.onDataReceived("in".getBytes(), "ok", "h", "d", accept);
        assertTrue(accept[0]);
        // Sent and received data both arrive at fireData, and got records the four calls in order.
        adapter.onDataSent("out".getBytes(), "ok", "h", "d", new boolean[1]);
        adapter.onText("hello");
        adapter.onError(new CertificateException("untrusted"), "x", "y");
        assertEquals(List.of("in ok h d", "out ok h d", "hello", "untrusted x y"), got);
    }
}
