package ZalriVia;

/**
 * Represents an object that can provide rows for processing.
 */
interface RowSource {

	/**
	 * Get the size of the row source.
	 */
	int size();
	
	/**
	 * Sets the row at the given index.
	 */
	void set(int index, ColumnInfo row) throws CodedException;
	
	/**
	 * Returns whether the row source is empty.
	 */
	boolean isEmpty();
	
	/**
	 * Returns a row at the requested index.
	 */
	Object get2(int index) throws CodedException;

	/**
	 * Returns an iterator into the data source.
	 */
	ResultSetRef getIterator() throws CodedException;

}
