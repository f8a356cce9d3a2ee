/*
 * Holds string values under lower-cased names in insertion order, so lookups ignore case and
 * getNames returns lower-case names; putting a name again replaces its value in place. setValues
 * fills the row from a positional vector through the name-to-position map given to setColumns, and
 * clears the old values first when overwrite is set.
 */
package ZalriVia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A plain DataRow over a map, in the order its values were put.
 */
public class DefaultEntry implements DataRow {

    private Map<String, String> values = new LinkedHashMap<String, String>();

    private boolean overwrite;

    private HashMap<String, Integer> columns = new HashMap<String, Integer>();

    public String get(String name) {
        return values.get(name.toLowerCase());
    }

    public void set(String name, String value) {
        put(name, value);
    }

    public void put(String name, String value) {
        values.put(name.toLowerCase(), value);
    }

    public String getValue(String name) {
        return get(name);
    }

    public String[] getNames() {
        return values.keySet().toArray(new String[values.size()]);
    }

    public void putAll(DataRow row) {
        String[] names = row.getNames();
        for (int i = 0; i < names.length; i++) {
            put(names[i], row.get(names[i]));
        }
    }

    /**
     * Returns the name's place in insertion order, compared lower-cased, or -1 when the name is
     * absent.
     */
    public int indexOf(String name) {
        int i = 0;
        for (Iterator<String> it = values.keySet().iterator(); it.hasNext(); i++) {
            if (it.next().equals(name.toLowerCase())) {
                return i;
            }
        }
        return -1;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setColumns(HashMap<String, Integer> columns) {
        this.columns = columns;
    }

    public void setValues(Vector values) {
        if (overwrite) {
            this.values.clear();
        }
        // Inverting columns into a sorted map puts the names in ascending position order; when two
        // names share one position, only the one iterated last is kept.
        TreeMap<Integer, String> byPosition = new TreeMap<Integer, String>();
        for (Iterator<Map.Entry<String, Integer>> it = columns.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> e = it.next();
            byPosition.put(e.getValue(), e.getKey());
        }
        for (Iterator<Map.Entry<Integer, String>> it = byPosition.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, String> e = it.next();
            // A position past the vector's end gives null: with columns {id=0, name=1} and a
            // vector holding only "7", id is set to "7" and name to null.
            Object v = e.getKey().intValue() < values.size() ? values.get(e.getKey().intValue()) : null;
            put(e.getValue(), v == null ? null : v.toString());
        }
    }

    public String toString() {
        return values.toString();
    }
}
