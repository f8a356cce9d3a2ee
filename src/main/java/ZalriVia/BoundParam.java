package ZalriVia;

/**
 * A parameter of a procedure call: its name ("@table_name"), empty when given by position, and
 * its value (String, Long, Double, Boolean, Timestamp, BigDecimal or byte[]; null for NULL).
 */
class BoundParam {

    public String name;
    public Object value;

    /**
     * The name and value are stored as given, without checks.
     */
    public BoundParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }
}
