package cdata.jdbc.excelservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** The driver as a JDBC user meets it, through DriverManager (found by the services file). */
class ExcelServicesDriverTest {

    @Test
    void eachPrefixConnectsAndTheMetaDataReportsTheDriver() throws SQLException {
        for (String prefix : new String[] {"jdbc:excelservices:", "jdbc:cdata:excelservices:", "jdbc:rssbus:excelservices:"}) {
            String url = prefix + "URL=http://127.0.0.1:1/;User=ann";
            try (Connection conn = DriverManager.getConnection(url)) {
                DatabaseMetaData md = conn.getMetaData();
                assertEquals("Northwind JDBC Driver for Excel Services 2015", md.getDriverName());
                assertEquals(url, md.getURL());
                assertEquals("ann", md.getUserName());
                assertFalse(conn.isClosed());
                conn.close();
                assertTrue(conn.isClosed());
            }
        }
    }

    @Test
    void refusedUrlsGiveNullFromTheDriverAndAnErrorFromDriverManager() throws SQLException {
        ExcelServicesDriver driver = new ExcelServicesDriver();
        assertFalse(driver.acceptsURL(null));
        assertNull(driver.connect("jdbc:excelservices://host/", new Properties()));
        assertNull(driver.connect("jdbc:other:x", new Properties()));
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excelservices://host/"));
    }

    @Test
    void propertyInfoListsEveryPropertySortedWithUrlOptionsWinning() throws SQLException {
        Properties props = new Properties();
        props.setProperty("user", "fromprops");
        props.setProperty("timeout", "30");
        DriverPropertyInfo[] info = new ExcelServicesDriver().getPropertyInfo("jdbc:excelservices:User=fromurl", props);
        assertEquals(38, info.length);
        for (int i = 1; i < info.length; i++) {
            assertTrue(info[i - 1].name.compareTo(info[i].name) < 0, info[i].name);
        }
        assertEquals("authscheme", info[0].name);
        assertEquals("NTLM", info[0].value);
        assertEquals("fromurl", find(info, "user ").value);
        assertEquals("30", find(info, "timeout").value);
        assertEquals("", find(info, "password ").value);
    }

    private static DriverPropertyInfo find(DriverPropertyInfo[] info, String name) {
        for (DriverPropertyInfo i : info) {
            if (i.name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    void badPropertyValuesFailTheConnection() {
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excelservices:Readonly=maybe"))
                .getMessage().contains("Readonly"));
        Properties props = new Properties();
        props.setProperty("Auth Scheme", "PLAIN");
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excelservices:", props))
                .getMessage().contains("Auth Scheme"));
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excelservices:Firewall Type=socks9"))
                .getMessage().contains("Firewall Type"));
        assertTrue(assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:excelservices:User='ann"))
                .getMessage().contains("quote"));
    }

    @Test
    void theConnectionListsItsPropertiesWithDescriptions() throws SQLException {
        try (Connection conn = DriverManager.getConnection("jdbc:excelservices:")) {
            ResultSet rs = conn.getMetaData().getClientInfoProperties();
            assertEquals("Category", rs.getMetaData().getColumnName(6));
            StringBuilder order = new StringBuilder();
            int count = 0;
            while (rs.next()) {
                count++;
                order.append(rs.getString("NAME")).append('|');
                if (rs.getString("NAME").equals("Firewall Type")) {
                    assertEquals("The type of firewall to connect through.", rs.getString("DESCRIPTION"));
                    assertEquals("NONE,TUNNEL,SOCKS4,SOCKS5", rs.getString("VALUES"));
                    assertEquals("NONE", rs.getString(5));
                }
            }
            assertEquals(38, count);
            assertTrue(order.toString().startsWith("Other|Pseudo Columns|RTK|Readonly|SSL Cert|Timeout|Auth Scheme|Password|"), order.toString());
            assertTrue(order.toString().endsWith("|Location|Tables|"), order.toString());
        }
    }
}
