package ZalriVia;

/**
 * Named string values.
 */
public interface PropertyBag {

    /** Returns the value, or null when there is none. */
    String get(String name);

    void set(String name, String value);

    /** The same as get. */
    String getValue(String name);
}
