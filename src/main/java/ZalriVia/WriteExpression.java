package ZalriVia;

/**
 * The target of an INSERT, UPDATE or DELETE: its table and its WHERE.
 */
public class WriteExpression {

    public String table;
    public FilterExpression where;
}
