/*
 * A growable list of strings kept in a Vector, so add and clear are synchronized per call, and get
 * casts each element back.
 */
package ZalriVia;

import java.util.Vector;

/**
 * A list of strings.
 */
public class StringList {

    private final Vector items = new Vector();

    public void add(String value) {
        items.addElement(value);
    }

    public String get(int index) {
        return (String) items.elementAt(index);
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.removeAllElements();
    }
}
