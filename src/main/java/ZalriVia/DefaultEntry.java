package ZalriVia;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plain DataRow over a map, in the order its values were put.
 */
public class DefaultEntry implements DataRow {

    private Map<String, String> values = new LinkedHashMap<String, String>();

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

    public String toString() {
        return values.toString();
    }
}
