package ZalriVia;

import java.util.Hashtable;

/**
 * A bag of named attributes a template reads; an attribute may hold several values.
 */
class Item {

    private final Hashtable attributes = new Hashtable();

    public void set(String name, String... values) {
        // Replaces any earlier values. The array is stored as passed, so later changes to it show
        // through.
        attributes.put(name, values);
    }

    /** The attribute's values; none when it is not set. */
    public String[] getValues(String name) {
        String[] values = (String[]) attributes.get(name);
        // Never null, so callers can loop over the result without a check.
        return values == null ? new String[0] : values;
    }
}
