package ZalriVia;

import java.util.HashMap;
import java.util.Vector;

/**
 * One row of named values; names are case-insensitive.
 */
public interface DataRow extends PropertyBag {

    /**
     * Names match regardless of case.
     */
    void put(String name, String value);

    /** Puts every value of row into this one. */
    void putAll(DataRow row);

    /** The position of the name among the row's names, or -1 when it has no value. */
    int indexOf(String name);

    /** Whether setValues first drops the values the row holds. */
    void setOverwrite(boolean overwrite);

    /** The columns setValues fills: each name with its position in the values. */
    void setColumns(HashMap<String, Integer> columns);

    /** Puts the value at each column's position under the column's name (null past the end). */
    void setValues(Vector values);
}
