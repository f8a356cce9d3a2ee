/*
 * Builds result sets with JdbcFactory from lists of DataRow maps, column definitions or flat
 * string arrays, and reads them through the standard java.sql cursor and metadata calls.
 * Definition rows supply name, type, precision and nullability to ResultSetMetaData, while data
 * values are converted to the declared type when read. The tests also cover name lookups that
 * ignore case, SQL NULL reported through wasNull, and metadata-only and empty results. A proxy
 * result is checked for the hooks it calls on each row, on failure and on close.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Results as JdbcFactory builds them (through the JDBC4 classes), walked as a JDBC user does. */
class JdbcFactoryTest {

    /**
     * Arguments alternate name and value; an odd count throws ArrayIndexOutOfBoundsException when
     * the last name has no value.
     */
    private static DataRow row(String... namesAndValues) {
        DataRow row = new DefaultEntry();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            row.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return row;
    }

    /**
     * Rows keyed by the metadata names the factory reads. Id is an INTEGER key of precision 10
     * that allows no nulls, and Name is a VARCHAR with COLUMN_SIZE 255 and no NUMERICPRECISION.
     */
    private static List<DataRow> definitions() {
        return Arrays.asList(
                row("COLUMN_NAME", "Id", "DATA_TYPE", "" + Types.INTEGER, "NUMERICPRECISION", "10", "ISKEY", "true", "NULLABLE", "false"),
                row("COLUMN_NAME", "Name", "DATA_TYPE", "" + Types.VARCHAR, "COLUMN_SIZE", "255"));
    }

    /**
     * The second row spells its keys in lower case and has a null Name, and the test reads it back
     * through the capitalised definition names.
     */
    private static List<DataRow> data() {
        return new ArrayList<DataRow>(Arrays.asList(row("Id", "1", "Name", "Ann"), row("id", "2", "name", null)));
    }

    @Test
    void aQueryResultWalksItsRowsAndDescribesItsColumns() throws Exception {
        // Definitions are grouped by table name; the data rows hold only column values.
        Hashtable<String, List<DataRow>> byTable = new Hashtable<String, List<DataRow>>();
        byTable.put("Table1", definitions());
        JdbcResultSet rs = JdbcFactory.createQueryResult(data(), byTable, null, new Session("test"));
        // The factory returns the JDBC4 query result class, checked by its full name.
        assertEquals("cdata.jdbc4.excelservices.JDBC4ExcelServicesQueryResult", rs.getClass().getName());
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(2, md.getColumnCount());
        assertEquals("Id", md.getColumnName(1));
        assertEquals(Types.INTEGER, md.getColumnType(1));
        assertEquals("INTEGER", md.getColumnTypeName(1));
        // Precision comes from NUMERICPRECISION for Id (10) and from COLUMN_SIZE for Name (255).
        assertEquals(10, md.getPrecision(1));
        // NULLABLE false maps to columnNoNulls.
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        assertEquals(255, md.getPrecision(2));
        assertTrue(rs.next());
        // The stored string "1" comes back as the Integer 1 because the column is declared
        // INTEGER.
        assertEquals(1, rs.getObject(1));
        // Column names match regardless of case: NAME finds Name here, and id finds Id in the next
        // row.
        assertEquals("Ann", rs.getString("NAME"));
        assertTrue(rs.next());
        assertEquals(2, rs.getInt("id"));
        // A null value reads as null, and wasNull then reports it as SQL NULL.
        assertNull(rs.getString(2));
        assertTrue(rs.wasNull());
        assertFalse(rs.next());
        // After next has returned false there is no current row, so reads throw SQLException
        // instead of returning the last row's data.
        assertThrows(SQLException.class, () -> rs.getString(1));
        assertThrows(SQLException.class, () -> rs.findColumn("Missing"));

        // The trailing true builds metadata only: the columns are described but the cursor has no
        // rows.
        JdbcResultSet metaOnly = JdbcFactory.createQueryResult(data(), byTable, null, new Session("test"), true);
        assertEquals(2, metaOnly.getMetaData().getColumnCount());
        assertFalse(metaOnly.next());
        // This overload takes the definitions as a plain list, not keyed by table, with the
        // session before the null.
        JdbcResultSet fromList = JdbcFactory.createQueryResult(data(), definitions(), new Session("test"), null);
        assertTrue(fromList.next());
        assertEquals("Ann", fromList.getString(2));
    }

    @Test
    void tablesAndEmptyResults() throws Exception {
        // Each column is a name, a size and a java.sql.Types code.
        Column[] columns = {new Column("A", 10, Types.VARCHAR), new Column("B", 10, Types.BIT)};
        // The flat array is filled row by row, two values to a row for two columns: x,true then
        // y,0. BIT turns true into Boolean.TRUE and 0 into false.
        ResultSetTable table = JdbcFactory.createGeneralDescription(new String[] {"x", "true", "y", "0"}, columns, null);
        assertTrue(table.next());
        assertEquals("x", table.getString("a"));
        assertEquals(Boolean.TRUE, table.getObject(2));
        assertTrue(table.next());
        assertFalse(table.getBoolean("B"));
        assertFalse(table.next());
        // Given only the Name column, the data rows give a one-column table and their Id values
        // are left out.
        ResultSetTable listed = JdbcFactory.createGeneralDescription(data(), new Column[] {new Column("Name", 255, Types.VARCHAR)}, null);
        assertEquals(1, listed.getMetaData().getColumnCount());
        assertTrue(listed.next());
        assertEquals("Ann", listed.getString(1));
        // A blank string in a BIT column reads as SQL NULL: getBoolean gives false, wasNull is
        // true and getObject gives null.
        ResultSetTable blank = JdbcFactory.createGeneralDescription(new String[] {" "}, new Column[] {new Column("B", 10, Types.BIT)}, null);
        assertTrue(blank.next());
        assertFalse(blank.getBoolean(1));
        assertTrue(blank.wasNull());
        assertNull(blank.getObject(1));

        // The no-argument form has no rows; the sized form describes three columns but also has no
        // rows.
        assertFalse(JdbcFactory.createEmptyResultSet().next());
        JdbcResultSet empty = JdbcFactory.createEmptyResultSet(3);
        assertEquals(3, empty.getMetaData().getColumnCount());
        assertFalse(empty.next());
    }

    @Test
    void aProxyResultCallsItsHooksPerRowOnCloseAndOnError() throws Exception {
        final List<String> calls = new ArrayList<String>();
        // One object fills both hook positions: onRow records each row the proxy moves to and
        // throws on y, while finish records each success flag.
        ColumnMeta hook = new ColumnMeta() {
            public void onRow(JdbcResultSet rs) throws Exception {
                calls.add("row " + rs.getString(1));
                if (rs.getString(1).equals("y")) {
                    throw new Exception("bad row");
                }
            }

            public void finish(boolean success) {
                calls.add("finish " + success);
            }
        };
        Column[] columns = {new Column("A", 10, Types.VARCHAR)};
        // The proxy wraps a two-row table, x then y.
        JdbcResultSet proxy = JdbcFactory.createProxyResultSet(
                JdbcFactory.createGeneralDescription(new String[] {"x", "y"}, columns, null), hook, hook, new Session("test"));
        assertEquals("A", proxy.getMetaData().getColumnName(1));
        assertTrue(proxy.next());
        assertEquals("x", proxy.getString("A"));
        // The exception thrown by onRow reaches the caller as an SQLException with the same
        // message.
        assertEquals("bad row", assertThrows(SQLException.class, proxy::next).getMessage());
        proxy.close();
        // The hooks ran in this order: each row, then finish with false for the failed row, then
        // finish with true after close.
        assertArrayEquals(new Object[] {"row x", "row y", "finish false", "finish true"}, calls.toArray());
    }
}
