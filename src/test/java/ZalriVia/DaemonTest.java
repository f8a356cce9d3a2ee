/*
 * Runs a TDS daemon over a workbook service on loopback ports and drives it through the jTDS JDBC
 * driver. It checks login, typed result sets, prepared statements, catalogue procedures,
 * transactions, error recovery and multi-statement batches. The service and the daemon are started
 * once for the whole class, service first because the daemon's connection string carries the
 * service's port, and are stopped in reverse order. Each test opens its own connection and
 * supplies the credentials itself.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ExcelServicesStandIn;
import standin.SampleWorkbook;

/**
 * The daemon, started behind the licence check at DaemonBase, serving the Excel Services
 * stand-in's workbook to jTDS over TDS on 127.0.0.1. The connection string names no user: each
 * login signs in with its own.
 */
class DaemonTest {

    private static ExcelServicesStandIn service;
    private static DaemonBase daemon;

    @BeforeAll
    static void start() throws Exception {
        // A new temporary folder receives the sample workbook under SampleWorkbook.PATH for the
        // service to serve.
        File folder = Files.createTempDirectory("daemon").toFile();
        SampleWorkbook.write(new File(folder, SampleWorkbook.PATH));
        service = new ExcelServicesStandIn(folder, 3, "alice", "secret");
        // Port 0 lets the operating system pick a free port, which getPort reads back for the
        // daemon's URL.
        service.start(0);
        // DaemonBase is instantiated as an empty anonymous subclass. Its port field is set to 0
        // before start so it also binds a free port, read later through getPort.
        daemon = new DaemonBase() {
        };
        daemon.port = 0;
        daemon.start("URL=http://127.0.0.1:" + service.getPort() + "/;File=Book.xlsx;SharePointEdition=SharePoint OnPremise");
    }

    @AfterAll
    static void stop() {
        // The daemon stops before the service whose URL it was given.
        daemon.stop();
        service.stop();
    }

    private static Connection connect(String password) throws SQLException {
        // prepareSQL=2 makes jTDS send prepared statements through sp_executesql, and the user and
        // password passed here are the only credentials the login carries.
        return DriverManager.getConnection("jdbc:jtds:sqlserver://127.0.0.1:" + daemon.getPort() + "/;prepareSQL=2", "alice", password);
    }

    /**
     * Drains the result set from its current position, so rows already read with next are left
     * out. Called after one next, it returns the remaining rows.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    private static int tranCount(Statement st) throws SQLException {
        // Reads the server's open-transaction count from the first column of a one-row result.
        ResultSet rs = st.executeQuery("SELECT @@TRANCOUNT");
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void logsInAndSelectsRowsInTheirTypes() throws SQLException {
        try (Connection conn = connect("secret"); Statement st = conn.createStatement()) {
            assertEquals("Datavale", conn.getCatalog());
            // Only rows priced above 5 come back, cheapest first. So Honeydew at 6.5 is read
            // first, and the helper then collects the other two.
            ResultSet rs = st.executeQuery("SELECT Name, Price, InStock, Added FROM Products WHERE Price > 5 ORDER BY Price");
            // The result-set metadata must report a double, a bit and a timestamp for the price,
            // stock and date columns.
            assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
            assertEquals(Types.BIT, rs.getMetaData().getColumnType(3));
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(4));
            assertTrue(rs.next());
            assertEquals("Honeydew", rs.getString(1));
            assertEquals(6.5, rs.getDouble(2));
            assertFalse(rs.getBoolean(3));
            assertEquals(Timestamp.valueOf("2015-04-18 00:00:00"), rs.getTimestamp(4));
            assertEquals(List.of("Cherry", "Elderberry"), column(rs, "Name"));

            // sp_executesql: @P0 and @P1 bound in place, one a string with a quote in it
            PreparedStatement ps = conn.prepareStatement("SELECT Product FROM Orders WHERE Customer = ? OR Quantity >= ?");
            // Both parameters are set before executeQuery, a string at index 1 and an int at index
            // 2, in the same order as @P0 and @P1.
            ps.setString(1, "O'Neil");
            ps.setInt(2, 10);
            assertEquals(List.of("Fig", "Kiwi"), column(ps.executeQuery(), "Product"));
        }
        // A wrong password must fail the login with a login-failed message that names the user.
        SQLException refused = assertThrows(SQLException.class, () -> connect("wrong"));
        assertTrue(refused.getMessage().contains("Login failed for user 'alice'"), refused.getMessage());
    }

    @Test
    void answersTheCatalogueProcedures() throws SQLException {
        try (Connection conn = connect("secret"); Statement st = conn.createStatement()) {
            DatabaseMetaData md = conn.getMetaData();
            // The pattern % lists both tables, sorted by name.
            assertEquals(List.of("Orders", "Products"), column(md.getTables(null, null, "%", null), "TABLE_NAME"));
            ResultSet columns = md.getColumns(null, null, "Products", "%");
            List<String> described = new ArrayList<>();
            while (columns.next()) {
                described.add(columns.getString("COLUMN_NAME") + ":" + columns.getInt("DATA_TYPE"));
            }
            // getColumns reports InStock as BOOLEAN, while the result-set metadata of a query
            // reports the same column as BIT.
            assertTrue(described.contains("Price:" + Types.DOUBLE) && described.contains("InStock:" + Types.BOOLEAN), described.toString());
            // Orders has __RowIndex as its only primary key column, and it is listed as a column
            // as well.
            assertEquals(List.of("__RowIndex"), column(md.getPrimaryKeys(null, null, "Orders"), "COLUMN_NAME"));
            // The backslashes escape the underscores, which are otherwise single-character
            // wildcards in a metadata pattern, so only the literal name can match.
            assertEquals(List.of("__RowIndex"), column(md.getColumns(null, null, "Orders", "\\_\\_RowIndex"), "COLUMN_NAME"));
            assertEquals(List.of("Datavale"), column(st.executeQuery("EXEC sp_databases"), "DATABASE_NAME"));

            // in a batch, with named arguments and a qualified name
            ResultSet rs = st.executeQuery("EXEC Datavale..sp_columns @table_name = N'Orders', @column_name = 'Q%'");
            assertEquals(List.of("Quantity"), column(rs, "COLUMN_NAME"));
            // An unknown procedure and a procedure in another database both fail with messages
            // naming what was asked for.
            SQLException unknown = assertThrows(SQLException.class, () -> st.executeQuery("EXEC sp_nothing 'x'"));
            assertTrue(unknown.getMessage().contains("sp_nothing"), unknown.getMessage());
            SQLException otherDatabase = assertThrows(SQLException.class, () -> st.executeQuery("EXEC master..sp_tables"));
            assertTrue(otherDatabase.getMessage().contains("master"), otherDatabase.getMessage());
        }
    }

    @Test
    void beginsAndCommitsTransactions() throws SQLException {
        try (Connection conn = connect("secret"); Statement st = conn.createStatement()) {
            // An explicit BEGIN TRANSACTION raises the count to 1, and COMMIT brings it back to 0.
            st.execute("BEGIN TRANSACTION");
            assertEquals(1, tranCount(st));
            st.execute("COMMIT");
            assertEquals(0, tranCount(st));

            // jTDS: SET IMPLICIT_TRANSACTIONS ON, then IF @@TRANCOUNT > 0 COMMIT TRAN
            conn.setAutoCommit(false);
            assertEquals(List.of("Apple"), column(st.executeQuery("SELECT Name FROM Products WHERE Name = 'Apple'"), "Name"));
            // Under implicit transactions the SELECT itself opens a transaction, so the count is 1
            // before commit.
            assertEquals(1, tranCount(st));
            conn.commit();
            assertEquals(0, tranCount(st));
            conn.setAutoCommit(true);
        }
    }

    @Test
    void aBadStatementIsAnErrorAndTheSessionGoesOn() throws SQLException {
        try (Connection conn = connect("secret"); Statement st = conn.createStatement()) {
            // A misspelt keyword and an unknown table each raise an SQLException whose message
            // names the offending word. The same statement then still runs a valid query.
            SQLException bad = assertThrows(SQLException.class, () -> st.executeQuery("SELEKT * FROM Products"));
            assertTrue(bad.getMessage().contains("SELEKT"), bad.getMessage());
            SQLException missing = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Missing"));
            assertTrue(missing.getMessage().contains("Missing"), missing.getMessage());
            // Price IS NULL must match only Lemon, the one product without a price.
            assertEquals(List.of("Lemon"), column(st.executeQuery("SELECT Name FROM Products WHERE Price IS NULL"), "Name"));
        }
    }

    @Test
    void runsEachStatementOfABatchInOrder() throws SQLException {
        try (Connection conn = connect("secret"); Statement st = conn.createStatement()) {
            // SET NOCOUNT ON yields no result set, so the only names come from the SELECT on the
            // next line.
            assertEquals(List.of("Apple"), names(st, "SET NOCOUNT ON\nSELECT Name FROM Products WHERE Id = 1"));
            // cut at a line that starts a statement or at ';', a statement over several lines kept whole
            assertEquals(List.of("Apple", "Banana", "Cherry"), names(st,
                "SELECT Name\nFROM Products WHERE Id = 1\nSELECT Name FROM Products WHERE Id = 2; SELECT Name FROM Products WHERE Id = 3"));
        }
    }

    /** The names of all the result sets of a batch, in order. */
    private static List<String> names(Statement st, String batch) throws SQLException {
        List<String> names = new ArrayList<>();
        // The loop ends only when the current result is not a result set and getUpdateCount
        // returns -1, the JDBC signal that no results remain. Update counts in between are
        // skipped.
        for (boolean rows = st.execute(batch); rows || st.getUpdateCount() != -1; rows = st.getMoreResults()) {
            if (rows) {
                names.addAll(column(st.getResultSet(), "Name"));
            }
        }
        return names;
    }
}
