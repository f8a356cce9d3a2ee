package ZalriVia;

/**
 * Hooks a ProxyResultSetImpl calls: on each row it fetches, and once when it is done.
 */
public interface ColumnMeta {

    /**
     * Called once for each fetched row, before finish.
     */
    void onRow(JdbcResultSet resultSet) throws Exception;

    /** Called with true when the result set is closed, with false when a row failed. */
    void finish(boolean success) throws Exception;
}
