package ZalriVia;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;

/**
 * Base JDBC connection backed by an internal session.
 */

public abstract class SqlText implements Connection {
    private java.util.Properties connectionProperties = new java.util.Properties();
    /**
     * Records the last level given to setTransactionIsolation; it only changes while the
     * SupportTransaction setting is on.
     */
    private int isolationLevel = Connection.TRANSACTION_NONE;
    public Session internalConnection;

    /**
     * Connection constructor
     *
     * @param pSession Internal Database connection.
     */
    public SqlText(Session pSession) {
        this.internalConnection = pSession;
    }

    /**
     * Finalize method.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Exception e) {
        }

        super.finalize();
    }

    /**
	 * Verifies that cursor parameters are supported.
	 *
	 * @param resultSetType TYPE_FORWARD_ONLY
	 * @param resultSetConcurrency CONCUR_READ_ONLY
	 * @param resultSetHoldability CLOSE_CURSORS_AT_COMMIT
	 * @throws SQLException If any of the specified parameters are not supported
	 */
	protected void validateCursorOptions(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
		// Only the single combination forward-only, read-only, close-at-commit is accepted; any
		// other value throws.
		if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
			throw new JdbcException("This driver only supports TYPE_FORWARD_ONLY cursors.");
		}
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
			throw new JdbcException("This driver only supports CONCUR_READ_ONLY cursors.");
		}
		if (resultSetHoldability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
			throw new JdbcException("This driver only supports closing cursors at commit.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Statement createStatement() throws SQLException {
		return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * {@inheritDoc}
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
	}

	/**
	 * Returns a fixed catalog name.
	 */
	public String getCatalog() throws SQLException {
		return "Datavale";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReadOnly() throws SQLException {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void clearWarnings() throws SQLException {

	}

	/**
	 * {@inheritDoc}.
	 * @throws JdbcException if closing the internal connection fails.
	 */
	public void close() throws SQLException {
		try {
			internalConnection.close();
		} catch (Exception ex) {
			throw new JdbcException(ex.getMessage());
		}

		return;
	}

	/**
	 * {@inheritDoc}
	 */
	public void commit() throws SQLException {
	// When SupportTransaction is off (the default), commit, rollback and setAutoCommit do nothing
	// and getAutoCommit reports true.
	if (Config.settings.getBoolean("SupportTransaction", false)) {
			try {
				internalConnection.commit();
			} catch (Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean getAutoCommit() throws SQLException {
	if (Config.settings.getBoolean("SupportTransaction", false)) {
			try {
				return internalConnection.getAutoCommit();
			} catch (Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHoldability() throws SQLException {
		return ResultSet.CLOSE_CURSORS_AT_COMMIT;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTransactionIsolation() throws SQLException {
		return isolationLevel;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		throw new JdbcException("getTypeMap() is not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	public SQLWarning getWarnings() throws SQLException {
		// Warnings are never collected, so a new empty warning is returned on every call instead
		// of null.
		return new SQLWarning();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosed() throws SQLException {
		// A connection with no session counts as closed.
		if (internalConnection != null) {
			return !internalConnection.isConnected();
		}

		return true;
	}

	/**
	 * {@inheritDoc}
	 * The native SQL statement is the same as the SQL statement supplied.
	 */
	public String nativeSQL(String sql) throws SQLException {
		return sql;
	}

	/**
	 * {@inheritDoc}
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		// Ignore result set type and concurrency.
		return prepareCall(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, 
			int resultSetHoldability) throws SQLException {
		// Ignore result set type, concurrency and holdability.
		return prepareCall(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return prepareStatement(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		// Ignore result set type and concurrency.
		return prepareStatement(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, 
			int resultSetHoldability) throws SQLException {
		// Ignore result set type, concurrency and holdability.
		return prepareStatement(sql);
	}

	/**
	 * {@inheritDoc}
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		// Savepoints are not supported, so there is nothing to be done here.
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback() throws SQLException {
		if (Config.settings.getBoolean("SupportTransaction", false)) {
			try {
				internalConnection.rollback();
			} catch (Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
		// Savepoints are not implemented.
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		if (Config.settings.getBoolean("SupportTransaction", false)) {
			try {
				internalConnection.setAutoCommit(autoCommit);
			} catch (Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}
	}

	/**
	 * Catalogs are not supported; the call is ignored.
	 */
	public void setCatalog(String catalog) throws SQLException {
	
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHoldability(int holdability) throws SQLException {
		// Holdability is fixed at CLOSE_CURSORS_AT_COMMIT; the call is ignored.
	}

	/**
	 * {@inheritDoc}
	 */
	public void setReadOnly(boolean readOnly) throws SQLException {
		// The connection always reports itself as read-only.
	}

	/**
	 * {@inheritDoc}
	 */
	public Savepoint setSavepoint() throws SQLException {
		throw new JdbcException("This operation is not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	public Savepoint setSavepoint(String name) throws SQLException {
		throw new JdbcException("This operation is not supported.");
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTransactionIsolation(int level) throws SQLException {
		if (Config.settings.getBoolean("SupportTransaction", false)) {
			isolationLevel = level;
			try {
				// Standard JDBC levels are mapped to the session's own codes; any other level,
				// including TRANSACTION_NONE, is passed on as -1.
				int isoLevel = -1;
				switch (isolationLevel) {
				case Connection.TRANSACTION_READ_COMMITTED:
					isoLevel = 4096;
					break;
				case Connection.TRANSACTION_READ_UNCOMMITTED:
					isoLevel = 256;
					break;
				case Connection.TRANSACTION_REPEATABLE_READ:
					isoLevel = 65536;
					break;
				case Connection.TRANSACTION_SERIALIZABLE:
					isoLevel = 1048576;
					break;
				}

				internalConnection.setTransactionIsolation(isoLevel);
			} catch (Exception ex) {
				throw new JdbcException(ex.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		// Map of Java types is not supported.
	}

	/**
	 * Checks the internal connection.
	 */
	public void testConnection() throws SQLException {
		try {
			internalConnection.testConnection();
		} catch (Exception ex) {
			throw new JdbcException(ex.getMessage());
		}
	}
}
