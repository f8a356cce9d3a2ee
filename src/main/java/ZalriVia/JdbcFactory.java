/*
 * Builds connections, statements, result sets, descriptions and query results, choosing at run
 * time between classes loaded by reflection from a JDBC4 package and local implementations. Every
 * factory method first calls initAndCheckJdbc4, which probes for JDBC4 support, caches the needed
 * constructors in static fields and returns the flag the method branches on. The probe runs on the
 * first call, and again on later calls only while no connection constructor has been stored. On
 * the non-JDBC4 path only the connection class is loaded reflectively, and all other objects come
 * from the local implementation classes.
 */
package ZalriVia;

import java.lang.reflect.Constructor;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.List;

public class JdbcFactory {

    /**
     * Set only on the non-JDBC4 path; a non-null value here or in connectionCtor tells
     * initAndCheckJdbc4 that loading already succeeded.
     */
    private static Constructor<?> legacyConnectionCtor = null;
    /**
     * Assigned last in the JDBC4 block, so it is non-null only after every JDBC4 constructor above
     * it loaded; if any lookup fails it stays null and the next call repeats the whole lookup.
     */
    private static Constructor<?> connectionCtor = null;
    /**
     * This and the following constructor fields are filled only on the JDBC4 path, and only the
     * JDBC4 branches of the factory methods use them.
     */
    private static Constructor<?> emptyResultSetCtor = null;
    private static Constructor<?> emptyResultSetIntCtor = null;
    private static Constructor<?> cacheResultSetCtor = null;
    private static Constructor<?> proxyResultSetCtor = null;
    private static Constructor<?> preparedStatementCtor = null;
    private static Constructor<?> callableStatementCtor = null;
    private static Constructor<?> generalDescriptionListCtor = null;
    private static Constructor<?> generalDescriptionArrayCtor = null;
    private static Constructor<?> queryResultCtor = null;
    private static Constructor<?> queryResultHashCtor = null;
    private static Constructor<?> queryResultListCtor = null;
    private static Constructor<?> statementCtor = null;
    /**
     * Starts false; the factory branches on it after initialization.
     */
    private static boolean jdbc4Available = false;

    /**
     * Setting true before the first lookup skips the NClob probe and goes straight to the JDBC4
     * classes; setting false does not force the non-JDBC4 path, because the probe runs whenever
     * the flag is false.
     */
    public static void setJdbc4Available(boolean jdbc4) {
        jdbc4Available = jdbc4;
    }

    /**
     * Returns whether the JDBC4 classes are in use, and throws JdbcException when the chosen set
     * of classes or constructors cannot be loaded.
     */
    public static synchronized boolean initAndCheckJdbc4() throws SQLException {
        // Once either connection constructor is loaded, the earlier result is reused. The method is
        // synchronized, so concurrent first calls perform the lookup only once.
        if (legacyConnectionCtor != null || connectionCtor != null) {
            return jdbc4Available;
        }

        if (!jdbc4Available) {
            // see if this JDBC supports JDBC4
            try {
                // java.sql.NClob first appeared with JDBC 4.0, so a successful load marks a JDBC4
                // runtime; any failure to load it selects the non-JDBC4 path.
                Class.forName("java.sql.NClob");
                jdbc4Available = true;
            } catch (Exception e) {
                jdbc4Available = false;
            }
        }

        if (jdbc4Available) {
            // load the JDBC4 constructors
            try {
                // Each class name is assembled from string pieces into the jdbc4 package; the
                // getConstructor parameter types must match a public constructor exactly, or
                // NoSuchMethodException ends the lookup.
                emptyResultSetCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("EmptyResultSet").toString()).getConstructor();
                // Integer.TYPE selects a constructor taking a primitive int;
                // createEmptyResultSet(int) later supplies the autoboxed column count.
                emptyResultSetIntCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("EmptyResultSet").toString()).getConstructor(Integer.TYPE);
                cacheResultSetCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("CacheResultSet").toString()).getConstructor(ResultSetInfo.class, ResultSet.class);
                proxyResultSetCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("ProxyResultSet").toString()).getConstructor(JdbcResultSet.class, ColumnMeta.class, ColumnMeta.class, Session.class);
                preparedStatementCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("PreparedStatement").toString()).getConstructor(String.class, AbstractDriverConnection.class);
                callableStatementCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("CallableStatement").toString()).getConstructor(String.class, AbstractDriverConnection.class);
                // The list and array forms differ only in their first parameter type, which is how
                // the two createGeneralDescription overloads reach different constructors of the
                // same class.
                generalDescriptionListCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("GeneralDescription").toString()).getConstructor(List.class, Column[].class, ValueMapper.class);
                generalDescriptionArrayCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("GeneralDescription").toString()).getConstructor(String[].class, Column[].class, ValueMapper.class);
                // Three QueryResult constructors are told apart by their parameter lists;
                // Boolean.TYPE matches the primitive metaOnly flag.
                queryResultCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("QueryResult").toString()).getConstructor(List.class, Hashtable.class, ConnectionProvider.class, Session.class, Boolean.TYPE);
                queryResultHashCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("QueryResult").toString()).getConstructor(List.class, Hashtable.class, ConnectionProvider.class, Session.class);
                queryResultListCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("QueryResult").toString()).getConstructor(List.class, List.class, Session.class, Row.class);
                statementCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("Statement").toString()).getConstructor(AbstractDriverConnection.class);
                // Loaded last, so storing it marks the whole JDBC4 set as ready.
                connectionCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc4.").append("ExcelServices".toLowerCase()).append(".JDBC4").append("ExcelServices").append("Connection").toString()).getConstructor(Session.class);
            } catch (Exception e) {
                // Constructors assigned before the failure stay set, but connectionCtor stays
                // null, so the next call redoes the lookup.
                throw new JdbcException(e.getMessage());
            }
        } else {
            // load the legacy JDBC constructor
            try {
                // The non-JDBC4 path needs only this connection constructor, from a package
                // without the jdbc4 segment and with an unprefixed class name.
                legacyConnectionCtor = Class.forName(new StringBuilder().append("CData".toLowerCase()).append(".jdbc.").append("ExcelServices".toLowerCase()).append(".").append("ExcelServices").append("Connection").toString()).getConstructor(Session.class);
            } catch (Exception e) {
                throw new JdbcException("Unable to load JDBC type: " + e.getMessage());
            }
        }

        // Reached only after a successful load on the chosen path.
        return jdbc4Available;
    }

    /**
     * Each factory method follows the same pattern: initialize first, then instantiate the
     * reflected class and cast it, or build the local implementation directly. Any exception from
     * either branch is rethrown as JdbcException carrying only its message.
     */
    public static JdbcResultSet createEmptyResultSet() throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (JdbcResultSet)emptyResultSetCtor.newInstance();
            } else {
                return new EmptyResultSetImpl();
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Same as the no-argument form, but passes the column count to whichever class is built.
     */
    public static JdbcResultSet createEmptyResultSet(int columnCount) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (JdbcResultSet)emptyResultSetIntCtor.newInstance(columnCount);
            } else {
                return new EmptyResultSetImpl(columnCount);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    public static JdbcResultSet createCacheResultSet(ResultSetInfo info, ResultSet resultSet) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                // The explicit Object array is the varargs form newInstance expects, equivalent to
                // listing info and resultSet directly.
                return (JdbcResultSet)cacheResultSetCtor.newInstance(new Object[] { info, resultSet });
            } else {
                return new CacheResultSetImpl(info, resultSet);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Wraps baseResult with the selected and described column metadata for the session; the
     * reflected class receives the arguments in the same order.
     */
    public static JdbcResultSet createProxyResultSet(JdbcResultSet baseResult, ColumnMeta selectedMetaInfo, ColumnMeta descResult, Session s) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();
        try {
            if (jdbc4) {
                return (JdbcResultSet)proxyResultSetCtor.newInstance(baseResult, selectedMetaInfo, descResult, s);
            } else {
                return new ProxyResultSetImpl(baseResult, selectedMetaInfo, descResult, s);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Unlike the other factory methods, both branches use reflected constructors, so this relies
     * on initAndCheckJdbc4 having loaded the constructor that matches the flag it returned.
     */
    public static Connection createConnection(Session s) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (Connection)connectionCtor.newInstance(s);
            } else {
                return (Connection)legacyConnectionCtor.newInstance(s);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * The SQL text and owning connection are passed unchanged to either implementation.
     */
    public static PreparedStatement createPreparedStatement(String sql, AbstractDriverConnection s) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (PreparedStatement)preparedStatementCtor.newInstance(sql, s);
            } else {
                return new PreparedStatementImpl(sql, s);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Mirrors createPreparedStatement, using the callable-statement constructor on the JDBC4 path.
     */
    public static CallableStatement createCallableStatement(String sql, AbstractDriverConnection s) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (CallableStatement)callableStatementCtor.newInstance(sql, s);
            } else {
                return new CallableStatementImpl(sql, s);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Builds a table description from data rows; the reflected class must be a subclass of
     * ResultSetTable for the cast to succeed.
     */
    public static ResultSetTable createGeneralDescription(java.util.List<DataRow> rows, Column[] columns, ValueMapper mapper) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (ResultSetTable)generalDescriptionListCtor.newInstance(rows, columns, mapper);
            } else {
                return new ResultSetTable(rows, columns, mapper);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Column names instead of rows select the array-based constructor on both paths.
     */
    public static ResultSetTable createGeneralDescription(String[] columnNames, Column[] columns, ValueMapper mapper) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (ResultSetTable)generalDescriptionArrayCtor.newInstance(columnNames, columns, mapper);
            } else {
                return new ResultSetTable(columnNames, columns, mapper);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * metaOnly is passed through as the final primitive boolean, matching the Boolean.TYPE
     * constructor signature.
     */
    public static QueryResultImpl createQueryResult(java.util.List<DataRow> filteredValues, Hashtable<String, List<DataRow>> childRows, ConnectionProvider provider, Session session, boolean metaOnly) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (QueryResultImpl)queryResultCtor.newInstance(filteredValues, childRows, provider, session, metaOnly);
            } else {
                return new QueryResultImpl(filteredValues, childRows, provider, session, metaOnly);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Same as the previous overload without the metaOnly flag, so it reaches the four-argument
     * constructor.
     */
    public static QueryResultImpl createQueryResult(java.util.List<DataRow> rowList, Hashtable<String, List<DataRow>> children, ConnectionProvider provider, Session session) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (QueryResultImpl)queryResultHashCtor.newInstance(rowList, children, provider, session);
            } else {
                return new QueryResultImpl(rowList, children, provider, session);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Distinguished from the other overloads by taking two row lists, a session and a query row,
     * which matches queryResultListCtor.
     */
    public static QueryResultImpl createQueryResult(java.util.List<DataRow> rowList, List<DataRow> handledRows, Session session, Row queryRow) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (QueryResultImpl)queryResultListCtor.newInstance(rowList, handledRows, session, queryRow);
            } else {
                return new QueryResultImpl(rowList, handledRows, session, queryRow);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * The fully qualified java.sql.Statement keeps this return type apart from any Statement type
     * in the package.
     */
    public static java.sql.Statement createStatement(AbstractDriverConnection s) throws SQLException {
        boolean jdbc4 = initAndCheckJdbc4();

        try {
            if (jdbc4) {
                return (java.sql.Statement)statementCtor.newInstance(s);
            } else {
                return new StatementImpl(s);
            }
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
    }
}
