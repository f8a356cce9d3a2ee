package ZalriVia;

/**
 * Named string values.
 */
public interface PropertyBag {

    /** Returns the value, or null when there is none. */
    String get(String name);

    /**
     * Gives name its value, which get and getValue then return.
     */
    void set(String name, String value);

    /** The same as get. */
    String getValue(String name);

    /** The names that hold values, in order. */
    String[] getNames();
}
