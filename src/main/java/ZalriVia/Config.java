package ZalriVia;

import java.util.Hashtable;
import java.util.Map;

/**
 * The driver's global settings, and the classes registered for scripts by name.
 */
public class Config {

    /**
     * The one instance the whole driver reads.
     */
    public static final Config settings = new Config();
    /**
     * Backed by a Hashtable: a null name or class throws NullPointerException.
     */
    public static final Map<String, Class> registeredClasses = new Hashtable<String, Class>();

    private Hashtable<String, String> values = new Hashtable<String, String>();

    public String getValue(String name) {
        return values.get(name.toLowerCase());
    }

    /** Sets a setting (the connection's Other pairs), names without case. */
    public void setValue(String name, String value) {
        // A null value throws NullPointerException, since values is a Hashtable.
        values.put(name.toLowerCase(), value);
    }

    public boolean getBoolean(String name, boolean defaultValue) {
        // Outside the try, so a null name throws NullPointerException instead of giving the
        // default.
        String value = getValue(name);
        try {
            // An unset setting or text that does not parse gives the default.
            return value == null ? defaultValue : BooleanParser.parse(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
