package ZalriVia;

/**
 * A joined table, its ON condition and its join type ("INNER", "LEFT", "NATURAL"...).
 */
public class JoinClause {

    public String table;
    public FilterExpression condition;
    /**
     * Defaults to an inner join when no type is set.
     */
    public String joinType = "INNER";
}
