package ZalriVia;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;

/**
 * An AWT event whose dispatch method does nothing.
 */
class DispatchEvent extends AWTEvent implements ActiveEvent {

	// constructor
	DispatchEvent() {
		// Call constructor of superclass
		super(new Object(), 0);
	}

	public void dispatch() {
	}
}
