package ZalriVia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A SELECT: its table, its select list, its joins, its WHERE, and the table aliases (table name
 * to alias).
 */
public class SelectExpression {

    public String table;
    public List<ColumnExpression> columns = new ArrayList<ColumnExpression>();
    public ArrayList<JoinClause> joins = new ArrayList<JoinClause>();
    public FilterExpression where;
    /**
     * Keyed by table name: this maps a table to its alias, not an alias back to its table.
     */
    public Hashtable<String, String> aliases = new Hashtable<String, String>();
}
