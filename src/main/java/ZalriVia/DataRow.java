package ZalriVia;

/**
 * One row of named values; names are case-insensitive.
 */
public interface DataRow extends PropertyBag {

    void put(String name, String value);
}
