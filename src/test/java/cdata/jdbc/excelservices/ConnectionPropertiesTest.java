/*
 * Exercises the Excel Services JDBC driver's connection properties end to end. start() builds one
 * temp directory with two copies of the sample workbook and serves it from two local
 * ExcelServicesStandIn servers: one that checks credentials and one built without them. Each test
 * opens connections through DriverManager, runs queries or metadata calls, and asserts what the
 * property changed. Tests that hold a server's monitor keep it from answering, which is how
 * timeouts and offline answers are checked. The proxy test needs external proxy programs and is
 * skipped where they are absent.
 */
package cdata.jdbc.excelservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ExcelServicesStandIn;
import standin.SampleWorkbook;
import standin.SignInEndpoints;

/** The connection properties' effects, through DriverManager against the Excel Services stand-in. */
class ConnectionPropertiesTest {

    /**
     * Temp directory for both workbook copies, logs, keystore, cache databases and proxy configs;
     * stop() deletes all of it.
     */
    private static Path dir;
    /**
     * Server that expects the user and password connect() sends; its port forms base.
     */
    private static ExcelServicesStandIn server;
    /**
     * Second server over the same directory, built with null credentials; countThrough() connects
     * to it for the proxy cases.
     */
    private static ExcelServicesStandIn open;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("connprops");
        // The copy at SampleWorkbook.PATH serves the read tests; the copy under Writes is what
        // Folder=Writes connections change, so the rows other tests count stay intact.
        SampleWorkbook.write(dir.resolve(SampleWorkbook.PATH).toFile());
        SampleWorkbook.write(dir.resolve("Shared Documents/Writes/Book.xlsx").toFile());
        server = new ExcelServicesStandIn(dir.toFile(), 3, "alice", "secret");
        // Lets the SharePoint Online test sign in with the listed account once SPOnlineSTS points
        // the driver here.
        server.signIns = new SignInEndpoints(Map.of("ann@contoso.example", "pw-ann"), "fed.example");
        // Port 0 picks a free port; getPort() then gives the real one for base.
        server.start(0);
        base = "http://127.0.0.1:" + server.getPort();
        open = new ExcelServicesStandIn(dir.toFile(), 3, null, null);
        open.start(0);
    }

    @AfterAll
    static void stop() throws IOException {
        server.stop();
        open.stop();
        try (var files = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is
            // already empty when it is deleted; failed deletes are ignored.
            files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
        }
    }

    /**
     * options is appended verbatim after the fixed pairs; an empty string gives a connection with
     * only those pairs.
     */
    private static Connection connect(String options) throws SQLException {
        return DriverManager.getConnection("jdbc:excelservices:URL=" + base + "/;File=Book.xlsx;SharePointEdition=SharePoint OnPremise;"
                + "User=alice;Password=secret;" + options);
    }

    /**
     * Collects column 1 of every row as a string, in result order; a query with no rows gives an
     * empty list.
     */
    private static List<String> names(Connection c, String sql) throws SQLException {
        List<String> values = new ArrayList<String>();
        try (ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                values.add(rs.getString(1));
            }
        }
        return values;
    }

    @Test
    void timeoutEndsARequestTheServerHoldsBack() throws Exception {
        // Timeout=1 limits a request to about one second.
        try (Connection c = connect("Timeout=1")) {
            long start = System.nanoTime();
            synchronized (server) { // the stand-in answers one request at a time, under its own lock
                // While this thread holds the server's monitor the request cannot be answered, so
                // only the driver's timeout can end it.
                assertThrows(SQLException.class, () -> names(c, "SELECT Name FROM Products"));
            }
            // The 20-second bound shows the call did not wait for the server; once the monitor is
            // released the same connection answers again with all 10 rows.
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(20));
            assertEquals(10, names(c, "SELECT Name FROM Products").size());
        }
    }

    @Test
    void tablesLimitTheTableList() throws Exception {
        try (Connection c = connect("Tables=Orders")) {
            // With Tables=Orders, Products is unknown to the connection and the error message
            // names it.
            SQLException e = assertThrows(SQLException.class, () -> names(c, "SELECT Name FROM Products"));
            assertTrue(e.getMessage().contains("Products"), e.getMessage());
            List<String> tables = new ArrayList<String>();
            // Null catalog, schema and types with pattern "%" list every visible table; only
            // Orders may appear.
            try (ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
                while (rs.next()) {
                    tables.add(rs.getString("TABLE_NAME"));
                }
            }
            assertEquals(List.of("Orders"), tables);
        }
    }

    /**
     * Returns a table's column names in metadata order; pattern "%" matches every column.
     */
    private static List<String> columns(Connection c, String table) throws SQLException {
        List<String> names = new ArrayList<String>();
        try (ResultSet rs = c.getMetaData().getColumns(null, null, table, "%")) {
            while (rs.next()) {
                names.add(rs.getString("COLUMN_NAME"));
            }
        }
        return names;
    }

    @Test
    void pseudoColumnsJoinTheListedTablesColumns() throws Exception {
        // Filter is not a real column of Products, so without PseudoColumns this query fails.
        String sql = "SELECT Filter FROM Products WHERE Filter = 'x' AND Price > 5";
        try (Connection c = connect("")) {
            assertFalse(columns(c, "Products").contains("Filter"));
            assertThrows(SQLException.class, () -> names(c, sql));
        }
        // 'Products=Filter,*=DirectUrl' adds Filter to Products only and DirectUrl to every table;
        // both come after the real columns, in the listed order.
        try (Connection c = connect("PseudoColumns='Products=Filter,*=DirectUrl'")) {
            List<String> products = columns(c, "Products");
            assertEquals(List.of("Filter", "DirectUrl"), products.subList(products.size() - 2, products.size()));
            assertTrue(columns(c, "Orders").contains("DirectUrl"));
            assertFalse(columns(c, "Orders").contains("Filter"));
            // The condition on Filter does not drop rows: the three rows with Price > 5 come back,
            // each with a null Filter.
            assertEquals(Arrays.asList(null, null, null), names(c, sql));
            // SELECT * includes the pseudo columns, so its width equals the metadata column count.
            try (ResultSet rs = c.createStatement().executeQuery("SELECT * FROM Products")) {
                assertEquals(products.size(), rs.getMetaData().getColumnCount());
            }
        }
    }

    @Test
    void sslCertNamesTheServerCertificateAccepted() throws Exception {
        Path store = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-keysize", "2048", "-alias", "server", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        // Writes the certificate's DER encoding to a file that SSLCert can name.
        Path cert = Files.write(dir.resolve("server.cer"), keys.getCertificate("server").getEncoded());
        ExcelServicesStandIn https = new ExcelServicesStandIn(dir.toFile(), 3, null, null);
        https.startHttps(0, keys, "secret");
        String url = "jdbc:excelservices:URL=https://127.0.0.1:" + https.getPort() + "/;File=Book.xlsx;SharePointEdition=SharePoint OnPremise;Timeout=10;";
        try {
            // Both the exact certificate file and "*" let the driver accept the self-signed
            // server; without SSLCert the first query is refused.
            for (String accepted : new String[] {cert.toString(), "*"}) {
                try (Connection c = DriverManager.getConnection(url + "SSLCert=" + accepted)) {
                    assertEquals(10, names(c, "SELECT Name FROM Products").size());
                }
            }
            SQLException refused = assertThrows(SQLException.class, () -> {
                try (Connection c = DriverManager.getConnection(url)) {
                    names(c, "SELECT Name FROM Products");
                }
            });
            assertTrue(refused.getMessage().contains("certificate was not accepted"), refused.getMessage());
        } finally {
            https.stop();
        }
    }

    @Test
    void otherPairsReachTheSignInAndTheDriverSettings() throws Exception {
        // SPOnlineSTS points SharePoint Online's sign-in at the stand-in
        try (Connection c = DriverManager.getConnection("jdbc:excelservices:URL=" + base + "/;File=Book.xlsx;User=ann@contoso.example;"
                + "Password=pw-ann;Other='SPOnlineSTS=" + base + "/RST2.srf'")) {
            assertEquals(10, names(c, "SELECT Name FROM Products").size());
        }
        // Quotes let Other carry several semicolon-separated pairs; with SupportTransaction=true,
        // setAutoCommit(false) takes effect.
        try (Connection c = connect("Other='SupportTransaction=true;ResultsIncludeSchema=none'")) {
            c.setAutoCommit(false);
            assertFalse(c.getAutoCommit());
        }
        // A single pair needs no quotes; with SupportTransaction=false, autocommit stays on even
        // after setAutoCommit(false).
        try (Connection c = connect("Other=SupportTransaction=false")) {
            c.setAutoCommit(false);
            assertTrue(c.getAutoCommit());
        }
    }

    @Test
    void supportTransactionHoldsWritesUntilCommit() throws Exception {
        // Folder=Writes points this connection at the second workbook copy.
        try (Connection c = connect("Folder=Writes;Other=SupportTransaction=true")) {
            c.setAutoCommit(false);
            var st = c.createStatement();
            // The update reports two rows, yet a SELECT in the open transaction does not see them.
            assertEquals(2, st.executeUpdate("UPDATE Orders SET Customer = 'Tx' WHERE Product = 'Apple'"));
            assertEquals(List.of(), names(c, "SELECT Product FROM Orders WHERE Customer = 'Tx'"));
            // Rollback discards the update; the delete and insert that follow are applied only at
            // commit, leaving Apple, Apple, Kiwi, Plum.
            c.rollback();
            st.executeUpdate("DELETE FROM Orders WHERE Product = 'Fig'");
            st.executeUpdate("INSERT INTO Orders (OrderId, Product) VALUES (105, 'Plum')");
            c.commit();
            assertEquals(List.of("Apple", "Apple", "Kiwi", "Plum"), names(c, "SELECT Product FROM Orders"));
            // This delete runs in the still non-autocommit connection and is never committed, so
            // the next connection still counts four rows.
            st.executeUpdate("DELETE FROM Orders");
        }
        try (Connection c = connect("Folder=Writes")) {
            assertEquals(4, names(c, "SELECT Product FROM Orders").size());
        }
    }

    @Test
    void cacheMetadataKeepsSelectsFromReadingMetadataAgain() throws Exception {
        Path log = dir.resolve("metadata.log");
        // Verbosity=1 logs each request, so every $metadata fetch shows up in the log.
        try (Connection c = connect("CacheMetadata=true;Logfile=" + log + ";Verbosity=1")) {
            names(c, "SELECT Name FROM Products");
            names(c, "SELECT Product FROM Orders");
        }
        // Splitting with limit -1 gives one more piece than occurrences; at most two pieces means
        // metadata was fetched at most once for both SELECTs.
        assertTrue(Files.readString(log).split("\\$metadata", -1).length <= 2, Files.readString(log));
    }

    private static int freePort() throws IOException {
        // Binds port 0 on loopback and releases it at once, returning a port that was free just
        // now; another process may still take it first.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static Process startProxy(int port, String... command) throws Exception {
        // Output goes to proxy-<port>.log so a failed start can report it.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("proxy-" + port + ".log").toFile()).start();
        // Tries a TCP connect every 50 ms for up to 10 s; if the process exits or time runs out,
        // it is killed and its log goes into the exception.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    p.destroyForcibly();
                    throw new IllegalStateException("proxy did not start: " + Files.readString(dir.resolve("proxy-" + port + ".log")));
                }
            }
        }
    }

    /**
     * Asks the process to end, and kills it if it is still running after five seconds.
     */
    private static void stop(Process p) throws InterruptedException {
        p.destroy();
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
    }

    /**
     * Connects to the credential-free server with a 10-second timeout plus options and returns how
     * many product names come back: 10 when requests get through.
     */
    private static int countThrough(String options) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:excelservices:URL=http://127.0.0.1:" + open.getPort()
                + "/;File=Book.xlsx;SharePointEdition=SharePoint OnPremise;Timeout=10;" + options)) {
            return names(c, "SELECT Name FROM Products").size();
        }
    }

    @Test
    void firewallAndProxySettingsCarryTheRequests() throws Exception {
        // Missing programs at these paths skip the test rather than fail it.
        assumeTrue(Files.isExecutable(Path.of("/usr/sbin/danted")), "danted (dante-server) is not installed");
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/tinyproxy")), "tinyproxy is not installed");
        int socks = freePort();
        Path conf = dir.resolve("danted.conf");
        // Dante listens on the chosen loopback port, with no authentication and with connect
        // requests allowed from loopback clients to any address.
        Files.writeString(conf, "logoutput: " + dir.resolve("danted.log") + "\ninternal: 127.0.0.1 port = " + socks + "\n"
                + "external: 127.0.0.1\nsocksmethod: none\nclientmethod: none\nuser.privileged: root\nuser.unprivileged: nobody\n"
                + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 command: connect }\n");
        int http = freePort();
        Path tconf = dir.resolve("tinyproxy.conf");
        // tinyproxy listens on loopback only and requires basic auth with the user and password
        // the TUNNEL and Proxy* cases send.
        Files.writeString(tconf, "Port " + http + "\nListen 127.0.0.1\nTimeout 30\nAllow 127.0.0.1\nBasicAuth proxyuser Proxy-Pass1\nMaxClients 10\n");
        Process danted = startProxy(socks, "/usr/sbin/danted", "-f", conf.toString(), "-p", dir.resolve("danted.pid").toString());
        Process tinyproxy = startProxy(http, "/usr/bin/tinyproxy", "-d", "-c", tconf.toString());
        // Nothing listens on this port, so anything routed to it fails.
        int closed = freePort();
        try {
            assertEquals(10, countThrough("FirewallType=SOCKS5;FirewallServer=127.0.0.1;FirewallPort=" + socks));
            // Pointing SOCKS5 at the closed port must fail, showing that requests really go
            // through the firewall setting.
            assertThrows(SQLException.class, () -> countThrough("FirewallType=SOCKS5;FirewallServer=127.0.0.1;FirewallPort=" + closed));
            // TUNNEL reaches the server through tinyproxy, with the firewall user and password as
            // its credentials.
            assertEquals(10, countThrough("FirewallType=TUNNEL;FirewallServer=127.0.0.1;FirewallPort=" + http
                    + ";FirewallUser=proxyuser;FirewallPassword=Proxy-Pass1"));
            // ProxyAutoDetect=false makes the Proxy* pairs take effect; each case appends its own
            // password.
            String proxy = "ProxyAutoDetect=false;ProxyServer=127.0.0.1;ProxyPort=" + http + ";ProxyUser=proxyuser;ProxyPassword=";
            assertEquals(10, countThrough(proxy + "Proxy-Pass1"));
            SQLException refused = assertThrows(SQLException.class, () -> countThrough(proxy + "wrong"));
            assertTrue(refused.getMessage().matches("(?s).*40[17].*"), refused.getMessage()); // tinyproxy answers 401
            // with ProxyAutoDetect on (the default), the JVM's proxy settings decide, not the Proxy* properties
            assertEquals(10, countThrough("ProxyServer=127.0.0.1;ProxyPort=" + closed));
        } finally {
            stop(danted);
            stop(tinyproxy);
        }
    }

    @Test
    void theLogFileHoldsQueriesAndRequestsAtTheVerbosityAndRollsOver() throws Exception {
        // A separate directory, so rolled-over files can be found by listing it.
        Path logs = Files.createDirectories(dir.resolve("logs"));
        try (Connection c = connect("Logfile=" + logs.resolve("driver.log") + ";Verbosity=1")) {
            names(c, "SELECT Name FROM Products");
        }
        String one = Files.readString(logs.resolve("driver.log"));
        assertTrue(one.contains("Query: SELECT Name FROM Products"), one);
        // The logged request line shows the ExcelRest OData path, with the space in Shared
        // Documents percent-encoded.
        assertTrue(one.contains("GET " + base + "/_vti_bin/ExcelRest.aspx/Shared%20Documents/Book.xlsx/OData"), one);
        // At Verbosity 1, response bodies are not logged.
        assertFalse(one.contains("<feed"), one);
        // At Verbosity 3 the log outgrows the 2 KB limit, so earlier content moves to files whose
        // names start with detail_.
        try (Connection c = connect("Logfile=" + logs.resolve("detail.log") + ";Verbosity=3;MaxLogFileSize=2KB")) {
            names(c, "SELECT Name FROM Products");
        }
        try (var files = Files.list(logs)) {
            assertTrue(files.filter(p -> p.getFileName().toString().startsWith("detail_")).count() > 0);
        }
        // Bounds the current file by the limit plus a 64 KB margin.
        assertTrue(Files.size(logs.resolve("detail.log")) < 2048 + 65536);
        try (var files = Files.list(logs)) {
            String all = "";
            for (Path p : (Iterable<Path>) files::iterator) {
                all += Files.readString(p);
            }
            // At Verbosity 3, some log file holds a response body, either an Atom feed or JSON.
            assertTrue(all.contains("<feed") || all.contains("\"value\""), all);
        }
    }

    @Test
    void queryCacheReusesAResultForItsSeconds() throws Exception {
        String writes = "Folder=Writes;";
        // Both connections use the Writes copy; only the first caches query results, for 600
        // seconds.
        try (Connection cached = connect(writes + "QueryCache=600"); Connection plain = connect(writes)) {
            String sql = "SELECT Price FROM Products WHERE Name = 'Apple'";
            String before = names(cached, sql).get(0);
            plain.createStatement().executeUpdate("UPDATE Products SET Price = 99 WHERE Name = 'Apple'");
            // The caching connection still returns the old price after the other connection's
            // update, while the plain connection sees 99.
            assertEquals(before, names(cached, sql).get(0));
            assertEquals(99.0, Double.parseDouble(names(plain, sql).get(0)));
        }
    }

    @Test
    void autoCacheCopiesResultsThatOfflineAnswersWithNoRequest() throws Exception {
        // Both connections share one cache database and cached metadata, so the offline one needs
        // no request.
        String location = "CacheLocation=" + dir.resolve("cache/db") + ";CacheMetadata=true;";
        try (Connection c = connect(location + "AutoCache=true")) {
            // AutoCache stores what this query fetches in the cache database.
            names(c, "SELECT Name FROM Products WHERE Price > 100");
        }
        try (Connection c = connect(location + "Offline=true;Timeout=1")) {
            // With Timeout=1 and the server held, any request would fail, so these results must
            // come from the cache.
            synchronized (server) { // a request would time out
                assertEquals(List.of("Cherry", "Elderberry", "Honeydew"), names(c, "SELECT Name FROM Products WHERE Price > 5 ORDER BY Name"));
                try (ResultSet rs = c.getMetaData().getTables(null, null, "%", null)) {
                    assertTrue(rs.next());
                }
            }
        }
        // CacheDriver and CacheConnection name any JDBC database
        String h2 = "CacheDriver=org.h2.Driver;CacheConnection='jdbc:h2:file:" + dir.resolve("cache/other") + ";DATABASE_TO_UPPER=FALSE';";
        // An H2 file database named by CacheDriver and CacheConnection; DATABASE_TO_UPPER=FALSE
        // keeps table names in the case given, hence the quoted "Orders" below.
        try (Connection c = connect(h2 + "AutoCache=true")) {
            names(c, "SELECT Product FROM Orders");
        }
        try (Connection c = connect(h2 + "Offline=true")) {
            assertFalse(names(c, "SELECT * FROM \"Orders\"").isEmpty());
        }
    }
}
