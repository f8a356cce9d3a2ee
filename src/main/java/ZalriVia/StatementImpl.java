package ZalriVia;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A JDBC statement that runs its SQL through the connection's session. It has at most one
 * result at a time: the result set of the last query or the count of the last update.
 * Max rows, query timeout, fetch size and max field size are only kept, not passed to the session.
 */
public class StatementImpl implements Statement {

    private final AbstractDriverConnection connection;
    private final List<String> batch = new ArrayList<String>();
    private JdbcResultSet resultSet;
    /** The count of the last update; -1 when there is none (after a query or getMoreResults). */
    private int updateCount = -1;
    private long maxRows;
    private int queryTimeout;
    private int fetchSize;
    private int maxFieldSize;
    private boolean closed;
    /** JDBC makes prepared and callable statements poolable by default, plain ones not. */
    private boolean poolable = this instanceof java.sql.PreparedStatement;
    private boolean closeOnCompletion;

    public StatementImpl(AbstractDriverConnection connection) {
        this.connection = connection;
    }

    /** Throws unless the statement is open. */
    protected void checkOpen() throws SQLException {
        if (closed) {
            throw new JdbcException("The statement is closed.");
        }
    }

    /** Closes the current result set, if any, and forgets the update count. */
    private void clearResult() throws SQLException {
        // The fields are reset before close, so a close that throws leaves no stale result or
        // count behind.
        JdbcResultSet current = resultSet;
        resultSet = null;
        updateCount = -1;
        if (current != null) {
            current.close();
        }
    }

    /** Runs the SQL as a query and makes its rows the current result. */
    protected JdbcResultSet runQuery(String sql, Object[] parameters) throws SQLException {
        checkOpen();
        // The previous result is dropped before the new SQL runs, so a failing query or update
        // leaves no result at all.
        clearResult();
        resultSet = connection.internalConnection.executeQuery(sql, parameters);
        return resultSet;
    }

    /** Runs the SQL as an update and makes its count the current result. */
    protected int runUpdate(String sql, Object[] parameters) throws SQLException {
        checkOpen();
        clearResult();
        updateCount = connection.internalConnection.executeUpdate(sql, parameters);
        return updateCount;
    }

    /**
     * Runs the SQL as a query when, trimmed, it starts with SELECT (any case), else as an update.
     *
     * @return true when the result is a result set
     */
    protected boolean execute(String sql, Object[] parameters) throws SQLException {
        // A null SQL, or one starting with a comment, a parenthesis or WITH, runs as an update; "
        // select 1" runs as a query.
        if (sql != null && sql.trim().regionMatches(true, 0, "SELECT", 0, 6)) {
            runQuery(sql, parameters);
            return true;
        }
        runUpdate(sql, parameters);
        return false;
    }

    /** Refuses a negative setting value. */
    private long nonNegative(long value, String name) throws SQLException {
        // Checking open first makes every setter throw on a closed statement before the value is
        // looked at.
        checkOpen();
        if (value < 0) {
            throw new JdbcException("The " + name + " cannot be negative.");
        }
        return value;
    }

    public ResultSet executeQuery(String sql) throws SQLException { return runQuery(sql, null); }

    public long executeLargeUpdate(String sql) throws SQLException { return runUpdate(sql, null); }

    public boolean execute(String sql) throws SQLException { return execute(sql, (Object[]) null); }

    // The other SQL-taking forms go through the three above, which PreparedStatementImpl refuses.
    public int executeUpdate(String sql) throws SQLException { return (int) executeLargeUpdate(sql); }

    public int executeUpdate(String sql, int keys) throws SQLException { return executeUpdate(sql); }

    public int executeUpdate(String sql, int[] indexes) throws SQLException { return executeUpdate(sql); }

    public int executeUpdate(String sql, String[] names) throws SQLException { return executeUpdate(sql); }

    public long executeLargeUpdate(String sql, int keys) throws SQLException { return executeLargeUpdate(sql); }

    public long executeLargeUpdate(String sql, int[] indexes) throws SQLException { return executeLargeUpdate(sql); }

    public long executeLargeUpdate(String sql, String[] names) throws SQLException { return executeLargeUpdate(sql); }

    public boolean execute(String sql, int keys) throws SQLException { return execute(sql); }

    public boolean execute(String sql, int[] indexes) throws SQLException { return execute(sql); }

    public boolean execute(String sql, String[] names) throws SQLException { return execute(sql); }

    public void addBatch(String sql) throws SQLException {
        checkOpen();
        batch.add(sql);
    }

    public void clearBatch() throws SQLException {
        checkOpen();
        batch.clear();
    }

    /** Runs each batched SQL as an update, then empties the batch. */
    public int[] executeBatch() throws SQLException {
        checkOpen();
        // Each update replaces the previous result, so afterwards getUpdateCount gives the last
        // SQL's count. An empty batch returns an empty array and leaves the current result as it
        // is.
        int[] counts = new int[batch.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = runUpdate(batch.get(i), null);
        }
        // Reached only when every update succeeded; if one throws, the batch is kept whole and the
        // counts so far are not returned.
        batch.clear();
        return counts;
    }

    public long[] executeLargeBatch() throws SQLException {
        int[] counts = executeBatch();
        long[] large = new long[counts.length];
        for (int i = 0; i < counts.length; i++) {
            large[i] = counts[i];
        }
        return large;
    }

    public ResultSet getResultSet() throws SQLException {
        checkOpen();
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkOpen();
        return updateCount;
    }

    public long getLargeUpdateCount() throws SQLException { return getUpdateCount(); }

    /** There is never a further result: closes the current result set and returns false. */
    public boolean getMoreResults() throws SQLException { return getMoreResults(CLOSE_CURRENT_RESULT); }

    /** As getMoreResults(), but KEEP_CURRENT_RESULT leaves the current result set open. */
    public boolean getMoreResults(int current) throws SQLException {
        checkOpen();
        // Dropping the reference first keeps clearResult from closing that result set; the update
        // count is still reset to -1.
        if (current == KEEP_CURRENT_RESULT) {
            resultSet = null;
        }
        clearResult();
        return false;
    }

    public Connection getConnection() throws SQLException {
        checkOpen();
        return connection;
    }

    /**
     * Clamped: a large max rows of 5,000,000,000 reads back as 2,147,483,647.
     */
    public int getMaxRows() throws SQLException { return (int) Math.min(getLargeMaxRows(), Integer.MAX_VALUE); }

    public void setMaxRows(int max) throws SQLException { setLargeMaxRows(max); }

    public long getLargeMaxRows() throws SQLException {
        checkOpen();
        return maxRows;
    }

    public void setLargeMaxRows(long max) throws SQLException { maxRows = nonNegative(max, "maximum row count"); }

    public int getQueryTimeout() throws SQLException {
        checkOpen();
        return queryTimeout;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        queryTimeout = (int) nonNegative(seconds, "query timeout");
    }

    public int getFetchSize() throws SQLException {
        checkOpen();
        return fetchSize;
    }

    public void setFetchSize(int rows) throws SQLException { fetchSize = (int) nonNegative(rows, "fetch size"); }

    public int getMaxFieldSize() throws SQLException {
        checkOpen();
        return maxFieldSize;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        maxFieldSize = (int) nonNegative(max, "maximum field size");
    }

    /** Results are only read forward, so the direction hint is ignored. */
    public void setFetchDirection(int direction) throws SQLException { checkOpen(); }

    public int getFetchDirection() throws SQLException {
        checkOpen();
        return ResultSet.FETCH_FORWARD;
    }

    public int getResultSetType() throws SQLException {
        checkOpen();
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getResultSetConcurrency() throws SQLException {
        checkOpen();
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getResultSetHoldability() throws SQLException {
        checkOpen();
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public void cancel() throws SQLException {
        checkOpen();
        throw new SQLFeatureNotSupportedException("Cancelling a statement is not supported.");
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        checkOpen();
        throw new SQLFeatureNotSupportedException("Generated keys are not supported.");
    }

    /** Named cursors are not supported; the name is ignored. */
    public void setCursorName(String name) throws SQLException { checkOpen(); }

    /** Escapes are not processed; the setting is ignored. */
    public void setEscapeProcessing(boolean enable) throws SQLException { checkOpen(); }

    /** No warnings are collected. */
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return null;
    }

    public void clearWarnings() throws SQLException { checkOpen(); }

    public void setPoolable(boolean poolable) throws SQLException {
        checkOpen();
        this.poolable = poolable;
    }

    public boolean isPoolable() throws SQLException {
        checkOpen();
        return poolable;
    }

    /** Only kept: the statement is not closed when its result set is. */
    public void closeOnCompletion() throws SQLException {
        checkOpen();
        closeOnCompletion = true;
    }

    public boolean isCloseOnCompletion() throws SQLException {
        checkOpen();
        return closeOnCompletion;
    }

    /** Closes the current result set; closing a closed statement does nothing. */
    public void close() throws SQLException {
        if (!closed) {
            // Marked closed first, so the statement counts as closed even when closing the result
            // set throws.
            closed = true;
            clearResult();
        }
    }

    /**
     * Answers on a closed statement too, unlike the other getters.
     */
    public boolean isClosed() throws SQLException { return closed; }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Also throws when the statement is closed, since isWrapperFor checks that, and for a null
        // iface, which is never wrapped.
        if (!isWrapperFor(iface)) {
            throw new JdbcException("The statement does not wrap " + iface + ".");
        }
        return iface.cast(this);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        checkOpen();
        // A closed statement throws here rather than answering false.
        return iface != null && iface.isInstance(this);
    }
}
