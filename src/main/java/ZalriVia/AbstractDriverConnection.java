package ZalriVia;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Completes {@link SqlText} into a whole JDBC 4.2 connection: statements come from
 * {@link JdbcFactory}, LOB and structured types are not supported, and client info, schema and
 * network timeout are only kept locally. A subclass needs nothing but a constructor.
 */
public abstract class AbstractDriverConnection extends SqlText implements ConnectionProps {

    /**
     * Client info lives only in this map; nothing in this class passes it on to the session.
     */
    private final Properties clientInfo = new Properties();
    /** The network timeout in milliseconds; it is recorded but not enforced. */
    private int networkTimeout;

    public AbstractDriverConnection(Session session) {
        super(session);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        // The options are checked here because JdbcFactory.createStatement takes only the
        // connection, so they are never passed on.
        validateCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
        return JdbcFactory.createStatement(this);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return JdbcFactory.createPreparedStatement(sql, this);
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return JdbcFactory.createCallableStatement(sql, this);
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        return new DriverMetaData(this);
    }

    /** The session's connection property (the daemon's catalogue calls take a connection as one). */
    public String getProperty(String name) {
        return internalConnection.getProperty(name);
    }

    /** Checks the session; the timeout is only validated, since the check does not block. */
    public boolean isValid(int timeout) throws SQLException {
        // A zero timeout is accepted; only a negative one is an error.
        if (timeout < 0) {
            throw new JdbcException("The timeout must not be negative.");
        }
        // A closed connection is reported invalid without testing the session.
        if (isClosed()) {
            return false;
        }
        try {
            testConnection();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    public Clob createClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createClob is not supported.");
    }

    public Blob createBlob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createBlob is not supported.");
    }

    public NClob createNClob() throws SQLException {
        throw new SQLFeatureNotSupportedException("createNClob is not supported.");
    }

    public SQLXML createSQLXML() throws SQLException {
        throw new SQLFeatureNotSupportedException("createSQLXML is not supported.");
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        throw new SQLFeatureNotSupportedException("createArrayOf is not supported.");
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        throw new SQLFeatureNotSupportedException("createStruct is not supported.");
    }

    /** Stores the value; a null value clears the property. */
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Properties cannot hold a null value, so null is mapped to removing the key.
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
    }

    /** Replaces all client info properties with the given ones. */
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // The map is cleared first, so names missing from the new set are dropped rather than
        // kept.
        clientInfo.clear();
        clientInfo.putAll(properties);
    }

    public String getClientInfo(String name) throws SQLException {
        return clientInfo.getProperty(name);
    }

    /** Returns a copy, so changing it does not change the connection. */
    public Properties getClientInfo() throws SQLException {
        return (Properties) clientInfo.clone();
    }

    /** Schemas are not supported; the call is ignored. */
    public void setSchema(String schema) throws SQLException {
    }

    public String getSchema() throws SQLException {
        // This always returns null, which matches setSchema ignoring every value.
        return null;
    }

    /** Closes the connection at once; the executor is not needed and only checked. */
    public void abort(Executor executor) throws SQLException {
        // A null executor is rejected even though it is not used.
        if (executor == null) {
            throw new JdbcException("The executor must not be null.");
        }
        // Aborting a connection that is already closed does nothing.
        if (!isClosed()) {
            close();
        }
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        // Zero is accepted. The executor is not checked here, unlike in abort.
        if (milliseconds < 0) {
            throw new JdbcException("The network timeout must not be negative.");
        }
        networkTimeout = milliseconds;
    }

    public int getNetworkTimeout() throws SQLException {
        return networkTimeout;
    }

    /** Unwraps to this connection or to its {@link Session}. */
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // The connection is tried first, so a type that both the connection and the session
        // implement unwraps to the connection.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        if (iface.isInstance(internalConnection)) {
            return iface.cast(internalConnection);
        }
        throw new JdbcException("Not a wrapper for " + iface.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || iface.isInstance(internalConnection);
    }
}
