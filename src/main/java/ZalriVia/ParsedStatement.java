package ZalriVia;

/**
 * A SELECT, INSERT, UPDATE or DELETE, as the query builders read it (a QueryStatement), with the
 * SQL text it was read from.
 */
public class ParsedStatement extends SqlStatement {

    /** SELECT, INSERT, UPDATE or DELETE. */
    public String kind;
    public QueryStatement query = new QueryStatement();
    /** INSERT columns and values, UPDATE SET columns and values. */
    public java.util.List<String> columns = new java.util.ArrayList<String>();
    public java.util.List<Operand> values = new java.util.ArrayList<Operand>();
    String text;

    /**
     * The copy shares query, columns and values with this statement, so changes made through one
     * show in the other.
     */
    protected SqlStatement copyStatement() {
        ParsedStatement copy = new ParsedStatement();
        copy.kind = kind;
        copy.query = query;
        copy.columns = columns;
        copy.values = values;
        copy.text = text;
        copy.tableName = tableName;
        copy.tableOperand = tableOperand;
        return copy;
    }

    /**
     * The text as it was read; the formatter is not used.
     */
    public String toSql(SqlFormatter formatter) {
        return text;
    }
}
