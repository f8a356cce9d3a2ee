package ZalriVia;

/**
 * An attribute of a keyword element as written in the template; its value is expression text.
 */
class Attribute {

    private final String name;

    private final String value;

    /**
     * Both are stored as given; the value is not parsed here.
     */
    public Attribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
