package ZalriVia;

/**
 * Columns and rows the daemon sends to a client.
 */
interface ValueSource {

    int size();

    /** Describes column index into info. */
    void set(int index, ColumnInfo info) throws CodedException;

    /**
     * Advances to the next row; false when none is left.
     */
    boolean next();

    Object getValue(int index) throws CodedException;

    ResultSetRef getIterator() throws CodedException;
}
