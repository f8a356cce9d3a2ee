package ZalriVia;

import java.util.Hashtable;

/**
 * Socket options by number, set by a subclass for the sockets of one kind of component.
 */
class SocketConfigBase {

    protected Hashtable options = new Hashtable();

    public void setOption(int option, int value) {
        // Keys and values are boxed Integers; setting an option again replaces its value.
        options.put(Integer.valueOf(option), Integer.valueOf(value));
    }
}
