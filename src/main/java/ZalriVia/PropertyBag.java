package ZalriVia;

/**
 * Named string values.
 */
public interface PropertyBag {

    /** Returns the value, or null when there is none. */
    String get(String name);

    void set(String name, String value);

    /** Returns the value; throws ODataException when there is none. */
    String getValue(String name);
}
