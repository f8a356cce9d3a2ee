/*
 * Serves a JDBC result set from an in-memory list of DataRows. initColumns maps each lowercased
 * column name to its 1-based index for findColumn, so it must run after metaData is set. next()
 * moves position forward and copies the row's values into currentRow in the metadata's column
 * order.
 */
package ZalriVia;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A result set over a list of DataRows, whose values are read by the column names of its
 * metadata.
 */
public class ResultSetBase extends JdbcResultSet {

    protected ListMetaData metaData;
    protected ConnectionProps connectionProps;
    /** The rows, read when next() reaches them. */
    public List<DataRow> rows = new ArrayList<DataRow>();

    private int position = -1;
    private Hashtable<String, Integer> columnIndexes = new Hashtable<String, Integer>();

    /** Indexes the metadata's column names for findColumn. */
    protected void initColumns() throws SQLException {
        columnIndexes.clear();
        // Counting down lets a repeated name (case ignored) keep its lowest index: if columns 2
        // and 5 are both "id", "id" maps to 2.
        for (int i = metaData.getColumnCount(); i >= 1; i--) {
            columnIndexes.put(metaData.getColumnName(i).toLowerCase(), i);
        }
    }

    public boolean next() throws SQLException {
        if (closed) {
            throw new JdbcException("The result set is closed.");
        }
        // Once the set is after the last row, the short-circuit stops incrementing position, so
        // later calls keep returning false.
        if (rowStatus == ROW_AFTER_LAST || ++position >= rows.size()) {
            currentRow = null;
            rowStatus = ROW_AFTER_LAST;
            return false;
        }
        DataRow row = rows.get(position);
        currentRow = new Object[metaData.getColumnCount()];
        for (int i = 0; i < currentRow.length; i++) {
            currentRow[i] = row.get(metaData.getColumnName(i + 1));
        }
        rowStatus = ROW_ON;
        rowNumber++;
        return true;
    }

    public void close() throws SQLException {
        closed = true;
        currentRow = null;
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        return metaData;
    }

    public int findColumn(String label) throws SQLException {
        // The label is lowercased to match the keys initColumns stored; a null label throws
        // NullPointerException.
        Integer index = columnIndexes.get(label.toLowerCase());
        if (index == null) {
            throw new JdbcException("The result has no column named " + label + ".");
        }
        return index.intValue();
    }
}
