package ZalriVia;

/**
 * A select-list item or column reference: its name, the table (or alias) that qualifies it, and
 * the alias it is selected under ("" when none).
 */
public class ColumnExpression {

    /**
     * Subclasses that add fields extend copyTo so copy carries them.
     */
    public ExpressionKind kind = ExpressionKind.Column;
    public String name;
    /**
     * An unqualified column has "" here, not null.
     */
    public String table = "";
    public String alias = "";

    public ColumnExpression copy() {
        ColumnExpression c = new ColumnExpression();
        copyTo(c);
        return c;
    }

    protected void copyTo(ColumnExpression c) {
        c.kind = kind;
        c.name = name;
        c.table = table;
        c.alias = alias;
    }
}
