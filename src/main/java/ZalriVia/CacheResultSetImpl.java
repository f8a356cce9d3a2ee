package ZalriVia;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * A result read back from the cache database: its rows are copied, then the cache's result set
 * is closed.
 */
public class CacheResultSetImpl extends ResultSetBase {

    public CacheResultSetImpl(ResultSetInfo info, ResultSet resultSet) throws SQLException {
        ResultSetMetaData md = resultSet.getMetaData();
        Column[] columns = new Column[md.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            int size = md.getPrecision(i + 1);
            columns[i] = new Column(md.getColumnLabel(i + 1), size > 0 ? size : 2000, md.getColumnType(i + 1));
        }
        metaData = new ListMetaData(columns, null);
        while (resultSet.next()) {
            DataRow row = new DefaultEntry();
            for (int i = 0; i < columns.length; i++) {
                row.put(columns[i].name, resultSet.getString(i + 1));
            }
            rows.add(row);
        }
        resultSet.close();
        initColumns();
    }
}
