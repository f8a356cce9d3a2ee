package ZalriVia;

/**
 * A search property to return, with its sort order: 0 not sorted, 1 ascending, any other value
 * descending.
 */
public class ItemEntry {

    private String name = "";

    /**
     * Starts at 0, so a new entry is returned unsorted.
     */
    private int value;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
