package ZalriVia;

/**
 * A name and a text value: a field of a task or search row, or a workflow parameter.
 */
public class HeaderEntry {

    /**
     * Both start as "", so a new entry gives no null until a setter stores one.
     */
    private String name = "";

    private String value = "";

    public String getName() {
        return name;
    }

    public void setName(String value) {
        name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
