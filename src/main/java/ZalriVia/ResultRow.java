package ZalriVia;

import java.util.Vector;

/**
 * The fields of one list item, with a cursor: addEntry appends an entry and selects it, moveTo
 * selects one, and the accessors read or write the selected entry. An entry is a field (a name
 * and a value) or, when it has raw text, markup that a batch sends as it is.
 */
public class ResultRow {

    private final Vector entries = new Vector();

    /**
     * Null until addEntry or moveTo runs; the accessors need a selected entry.
     */
    private String[] current;

    /** Appends an empty entry and selects it. */
    public void addEntry() {
        // Slots are 0 name, 1 value, 2 raw markup; all start as "", so a fresh entry reads as a
        // field.
        current = new String[] {"", "", ""};
        entries.addElement(current);
    }

    public void moveTo(int index) {
        // Vector rules apply: an index outside 0..size()-1 throws ArrayIndexOutOfBoundsException.
        current = (String[]) entries.elementAt(index);
    }

    public int size() {
        return entries.size();
    }

    public String getName() {
        return current[0];
    }

    public void setName(String value) {
        current[0] = value;
    }

    public String getValue() {
        return current[1];
    }

    public void setValue(String value) {
        current[1] = value;
    }

    /** The entry's markup; "" for a field. */
    public String getRaw() {
        return current[2];
    }

    public void setRaw(String value) {
        current[2] = value;
    }
}
