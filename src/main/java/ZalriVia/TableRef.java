package ZalriVia;

/**
 * The table a result's columns come from.
 */
public class TableRef {

    /**
     * Empty, not null, until set.
     */
    public String catalog = "";
    public String schema = "";
    public String name = "";
}
