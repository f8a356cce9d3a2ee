package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the nodes of a document tree; a node can be copied with clone(). A node also serves as
 * a record (see NodeRow): named values, names compared without case, each name holding one value
 * or more, in the order they were added.
 */
public class XmlNode implements Cloneable {

    /** Lower-case name to the Vector of its values; made on the first value. */
    private Hashtable values;

    /** The names as first given, in order. */
    private Vector names;

    /**
     * Both tables are made on the first write. A lookup with create false returns null, both
     * before that and for a name never set.
     */
    private Vector list(String name, boolean create) {
        if (values == null) {
            if (!create) {
                return null;
            }
            values = new Hashtable();
            names = new Vector();
        }
        // Lookups go by the lower-cased name, so "Id" and "id" share one list. The names list
        // keeps the spelling first given.
        String key = name.toLowerCase();
        Vector v = (Vector) values.get(key);
        if (v == null && create) {
            v = new Vector();
            values.put(key, v);
            names.add(name);
        }
        return v;
    }

    /** The first value of the name, or null when it has none. */
    public String getAttribute(String name) {
        return getValue(name, 1);
    }

    /** The index-th value of the name, counted from 1, or null when there is none. */
    public String getValue(String name, int index) {
        Vector v = list(name, false);
        return v == null || index < 1 || index > v.size() ? null : (String) v.get(index - 1);
    }

    /** How many values the name holds. */
    public int count(String name) {
        Vector v = list(name, false);
        return v == null ? 0 : v.size();
    }

    /** Adds a further value to the name. */
    public void addValue(String name, String value) {
        list(name, true).add(value);
    }

    /** Makes value the name's only value. */
    public void setValue(String name, String value) {
        Vector v = list(name, true);
        v.clear();
        v.add(value);
    }

    /** Sets the index-th value (from 0) of the name, adding empty values before it as needed. */
    public void setValue(String name, String value, int index) {
        Vector v = list(name, true);
        while (v.size() <= index) {
            // Missing slots are filled with "": setting index 2 on an empty name gives "", "",
            // value.
            v.add("");
        }
        v.set(index, value);
    }

    /** The names that hold values, in the order they were first set. */
    public Vector getNames() {
        // A copy is returned, so callers cannot change the stored order.
        return names == null ? new Vector() : (Vector) names.clone();
    }

    /** Drops every value. */
    public void clearValues() {
        // Both tables are dropped together; the next write makes them again.
        values = null;
        names = null;
    }
}
