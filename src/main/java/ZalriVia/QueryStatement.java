package ZalriVia;

/**
 * A parsed statement as the query builders read it: a SELECT, or the target of a write, and the
 * ORDER BY.
 */
public class QueryStatement {

    public SelectExpression select;
    public WriteExpression write;
    public OrderByExpression orderBy;
    /** TOP or LIMIT; -1 when there is none. */
    public int limit = -1;
    /**
     * Rows to skip before the first one returned; 0 skips none.
     */
    public int offset = 0;

    public SelectExpression getSelect() {
        return select;
    }

    public WriteExpression getWriteStatement() {
        return write;
    }
}
