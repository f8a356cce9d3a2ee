package ZalriVia;

import java.util.Hashtable;

/**
 * Table information stored by table name.
 */
interface TableStore {

	/**
	 * Places the information for a table in the table store.
	 * 
	 * key
	 *            Name of table.
	 * ai
	 *            Array of information objects.
	 */
	public void put(String key, Hashtable[] ai);

	/**
	 * Gets the information stored for a table.
	 * 
	 * key
	 *            Name of table.
	 */
	public Hashtable[] get(String key);

}
