/*
 * An AWT active event, built with a fresh Object as its source and an id of 0, whose dispatch does
 * nothing.
 */
package ZalriVia;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

@SuppressWarnings("serial")
class ActiveEventTask extends AWTEvent implements ActiveEvent {

    ActiveEventTask() {
        super(new Object(), 0);
    }

    public void dispatch() {
    }
}
