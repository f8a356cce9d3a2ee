package ZalriVia;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * The driver's internal connection: it holds the connection properties and runs SQL for the
 * JDBC classes.
 */
public class Session implements ConnectionProps {

    /** The JDBC URL the session was opened with. */
    public String connectionUrl;

    private String appName;
    private Hashtable<String, String> properties = new Hashtable<String, String>();
    private boolean connected = true;
    private boolean autoCommit = true;

    public Session(String appName) throws Exception {
        this.appName = appName;
    }

    private static String key(String name) {
        return name.replace(" ", "").toLowerCase();
    }

    /** Sets a property; names ignore case and spaces. */
    public void setProperty(String name, String value) {
        properties.put(key(name), value == null ? "" : value);
    }

    public String getProperty(String name) {
        String value = properties.get(key(name));
        return value == null ? "" : value;
    }

    /**
     * Refuses a property value outside what the property table lists for it: a Boolean that is
     * not one, or a value not among the property's accepted values.
     */
    public void validate() throws Exception {
        ResultSet table = ProviderPropertyTable.getConnectionProperties();
        while (table.next()) {
            String name = table.getString("NAME");
            String value = getProperty(name);
            if (value.length() == 0) {
                continue;
            }
            if (table.getString("TYPE").equals("Boolean")) {
                try {
                    BooleanParser.parse(value);
                } catch (Exception e) {
                    throw new Exception("The value '" + value + "' of the " + name + " property is not a Boolean.");
                }
            }
            String accepted = table.getString("VALUES");
            if (accepted.length() > 0 && !("," + accepted.toUpperCase() + ",").contains("," + value.toUpperCase() + ",")) {
                throw new Exception("The value '" + value + "' of the " + name + " property is not one of " + accepted + ".");
            }
        }
    }

    /** Runs a query and returns its rows. */
    public JdbcResultSet executeQuery(String sql, Object[] parameters) throws SQLException {
        throw new JdbcException("No query engine is joined to the driver yet: " + sql);
    }

    /** Runs a statement that changes data and returns the count of rows it changed. */
    public int executeUpdate(String sql, Object[] parameters) throws SQLException {
        throw new JdbcException("No query engine is joined to the driver yet: " + sql);
    }

    public boolean isConnected() {
        return connected;
    }

    public void testConnection() throws Exception {
        if (!connected) {
            throw new Exception("The connection is closed.");
        }
    }

    public void close() throws Exception {
        connected = false;
    }

    public void commit() throws Exception {
    }

    public void rollback() throws Exception {
    }

    public boolean getAutoCommit() throws Exception {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) throws Exception {
        this.autoCommit = autoCommit;
    }

    public void setTransactionIsolation(int level) throws Exception {
    }
}
