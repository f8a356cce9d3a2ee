package ZalriVia;

import java.awt.AWTEvent;

/**
 * State of the event pump that {@link ClearingEventQueue} resets: the object that pumps events,
 * the last event it took, and how deeply pumping loops are nested.
 */
class EventState {

    static Object source;

    static AWTEvent lastEvent;

    static int depth;

    private EventState() {
    }
}
