package ZalriVia;

/**
 * The value bound to a statement parameter.
 */
public class ParameterValue {

    public String name;
    public Object value;

    /**
     * The name may be null; find skips such entries.
     */
    public ParameterValue(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
