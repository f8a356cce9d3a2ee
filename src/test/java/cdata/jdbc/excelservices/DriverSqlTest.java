package cdata.jdbc.excelservices;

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

import ZalriVia.MessageUtil;
import standin.ExcelServicesStandIn;
import standin.SampleWorkbook;

/** SQL through DriverManager against the Excel Services stand-in (NTLM, three rows a page). */
class DriverSqlTest {

    private static ExcelServicesStandIn server;
    private static String url;

    @BeforeAll
    static void start() throws Exception {
        File folder = Files.createTempDirectory("driversql").toFile();
        SampleWorkbook.write(new File(folder, SampleWorkbook.PATH));
        SampleWorkbook.write(new File(folder, "Shared Documents/Writes/Book.xlsx"));
        server = new ExcelServicesStandIn(folder, 3, "alice", "secret");
        server.start(0);
        url = "jdbc:excelservices:URL=http://127.0.0.1:" + server.getPort() + "/;File=Book.xlsx;SharePointEdition=SharePoint OnPremise;"
                + "User=alice;Password=secret;";
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            values.add(rs.getString(name));
        }
        return values;
    }

    @Test
    void selectsRowsWithFiltersOrderPagingAndTypes() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT Name, Price AS Cost, InStock, Added FROM Products WHERE Price > 1 AND Name LIKE '%e%' "
                    + "ORDER BY Price DESC LIMIT 3 OFFSET 1");
            assertEquals("Cost", rs.getMetaData().getColumnLabel(2));
            assertEquals(Types.DOUBLE, rs.getMetaData().getColumnType(2));
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(4));
            assertTrue(rs.next());
            assertEquals("Cherry", rs.getString(1));
            assertEquals(7.0, rs.getDouble("Cost"));
            assertFalse(rs.getBoolean("InStock"));
            assertEquals(Timestamp.valueOf("2015-02-11 00:00:00"), rs.getTimestamp("Added"));
            assertEquals(List.of("Honeydew", "Grape"), column(rs, "Name"));

            assertEquals(List.of("Apple", "Banana", "Date", "Fig", "Grape", "Kiwi", "Lemon"),
                    column(st.executeQuery("SELECT * FROM Products WHERE InStock = true ORDER BY Name"), "Name"));
            assertEquals(List.of("Lemon"), column(st.executeQuery("SELECT Name FROM Products WHERE Price IS NULL OR Name = 'x'"), "Name"));
            ResultSet count = st.executeQuery("SELECT COUNT(*) FROM Products WHERE InStock = false");
            assertTrue(count.next());
            assertEquals(3, count.getInt(1));
        }
    }

    @Test
    void preparedStatementsBindParameters() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url);
                PreparedStatement ps = conn.prepareStatement("SELECT Product, Quantity FROM Orders WHERE Customer = ? OR Quantity >= ?")) {
            ps.setString(1, "O'Neil");
            ps.setInt(2, 10);
            ResultSet rs = ps.executeQuery();
            assertEquals(List.of("Fig", "Kiwi"), column(rs, "Product"));
        }
    }

    @Test
    void insertsUpdatesAndDeletesRowsUnlessReadOnly() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url + "Folder=Writes"); Statement st = conn.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO Orders (OrderId, Product, Quantity, Customer) VALUES (104, 'Date', 2, 'Zed')"));
            assertEquals(2, st.executeUpdate("UPDATE Orders SET Quantity = 5 WHERE Product = 'Apple'"));
            assertEquals(List.of("5", "5"), column(st.executeQuery("SELECT Quantity FROM Orders WHERE Product = 'Apple'"), "Quantity"));
            assertEquals(2, st.executeUpdate("DELETE FROM Orders WHERE Quantity < 3 OR Customer = 'Bob'"));
            assertEquals(List.of("Apple", "Apple", "Kiwi"), column(st.executeQuery("SELECT Product FROM Orders"), "Product"));
        }
        try (Connection conn = DriverManager.getConnection(url + "Folder=Writes;Readonly=true"); Statement st = conn.createStatement()) {
            assertTrue(assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM Orders")).getMessage().contains("read-only"));
        }
    }

    @Test
    void conditionAndOrderColumnsMayBeQualifiedOrAliasedButMustExist() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            assertEquals(List.of("Elderberry", "Cherry", "Honeydew"),
                    column(st.executeQuery("SELECT p.Name FROM Products p WHERE p.Price > 6 ORDER BY p.Price DESC"), "Name"));
            assertEquals(List.of("Kiwi", "Banana"),
                    column(st.executeQuery("SELECT Name, Price AS pay FROM Products WHERE Products.Price < 1 ORDER BY pay DESC"), "Name"));
            for (String sql : List.of("SELECT Name FROM Products WHERE Nme = 'Fig'", "SELECT Name FROM Products ORDER BY Nme",
                    "SELECT Name FROM Products WHERE Orders.Name = 'Fig'", "DELETE FROM Products WHERE Nme = 'Fig'")) {
                assertTrue(assertThrows(SQLException.class, () -> st.execute(sql)).getMessage().contains("has no column"), sql);
            }
        }
    }

    @Test
    void oneColumnInsertsAndInsertedDatesReadBack() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url + "Folder=Writes"); Statement st = conn.createStatement()) {
            assertEquals(1, st.executeUpdate("INSERT INTO Products (Name) VALUES ('Quince')"));
            assertEquals(1, st.executeUpdate("INSERT INTO Products (Name, Added) VALUES ('Plum', '2016-01-02 00:00:00')"));
            ResultSet rs = st.executeQuery("SELECT Name, Added FROM Products WHERE Id IS NULL");
            assertTrue(rs.next());
            assertEquals("Quince", rs.getString(1));
            assertTrue(rs.next());
            assertEquals(Timestamp.valueOf("2016-01-02 00:00:00"), rs.getTimestamp("Added"));
        }
    }

    @Test
    void dropTableOnlyChecksTheTable() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            assertEquals(0, st.executeUpdate("DROP TABLE IF EXISTS Missing"));
            assertTrue(assertThrows(SQLException.class, () -> st.executeUpdate("DROP TABLE Orders")).getMessage().contains("cannot be dropped"));
            assertThrows(SQLException.class, () -> st.executeUpdate("DROP TABLE Missing"));
        }
    }

    @Test
    void metaDataListsTablesColumnsAndKeys() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url)) {
            DatabaseMetaData md = conn.getMetaData();
            assertEquals(List.of("Orders", "Products"), column(md.getTables(null, null, "%", null), "TABLE_NAME"));
            ResultSet columns = md.getColumns(null, null, "Products", "%");
            List<String> described = new ArrayList<String>();
            while (columns.next()) {
                described.add(columns.getString("COLUMN_NAME") + ":" + columns.getInt("DATA_TYPE"));
            }
            assertTrue(described.contains("Price:" + Types.DOUBLE) && described.contains("InStock:" + Types.BOOLEAN), described.toString());
            assertEquals(List.of("__RowIndex"), column(md.getPrimaryKeys(null, null, "Orders"), "COLUMN_NAME"));
        }
    }

    @Test
    void errorsReachTheUserInTheirLanguage() throws SQLException {
        try (Connection conn = DriverManager.getConnection(url); Statement st = conn.createStatement()) {
            assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Missing")).getMessage().contains("Missing"));
            assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT Nope FROM Products")).getMessage().contains("Nope"));
            assertThrows(SQLException.class, () -> st.executeQuery("SELEKT * FROM Products"));
            assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Products WHERE Name = 'x' AND Price > 'y'"))
                    .getMessage().length() > 0);
        }
        try {
            MessageUtil.setLanguage(MessageUtil.LANGUAGE_JA);
            String online = "jdbc:excelservices:URL=http://127.0.0.1:" + server.getPort() + "/;File=Book.xlsx";
            try (Connection conn = DriverManager.getConnection(online); Statement st = conn.createStatement()) {
                assertTrue(assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM Products")).getMessage()
                        .contains("SharePointオンラインに接続するには"));
            }
        } finally {
            MessageUtil.setLanguage("en");
        }
    }
}
