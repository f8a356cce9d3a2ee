package ZalriVia;

import java.util.Hashtable;

/**
 * A TableStore in memory, shared by the connections of the process (CacheMetadata without a
 * cache database).
 */
class MemoryTableStore implements TableStore {

    /**
     * A single store shared by every connection in the process.
     */
    static final MemoryTableStore INSTANCE = new MemoryTableStore();

    private final Hashtable<String, Hashtable[]> tables = new Hashtable<String, Hashtable[]>();

    /**
     * Replaces any earlier entry. The array is stored by reference, not copied.
     */
    public void put(String key, Hashtable[] ai) {
        tables.put(key, ai);
    }

    /**
     * Returns null for an unknown key.
     */
    public Hashtable[] get(String key) {
        return tables.get(key);
    }
}
