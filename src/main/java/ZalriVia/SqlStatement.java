package ZalriVia;

/**
 * A parsed SQL statement: the table it works on, and the statement as SQL text again.
 */
public abstract class SqlStatement {

    public String tableName;
    public Operand tableOperand;

    protected abstract SqlStatement copyStatement();

    public abstract String toSql(SqlFormatter formatter);

    /**
     * Callers copy any statement through this without knowing its subclass.
     */
    public SqlStatement copy() {
        return copyStatement();
    }
}
