package ZalriVia;

import java.sql.SQLException;
import java.util.List;

/**
 * A result of fixed rows and columns, such as a metadata listing.
 */
public class ResultSetTable extends ResultSetBase {

    public ResultSetTable(List<DataRow> rows, Column[] columns, ValueMapper mapper) throws SQLException {
        // metaData must be set before initColumns, which reads its column names.
        metaData = new ListMetaData(columns, null);
        this.rows = rows;
        initColumns();
    }

    /** The values are row-major: columns.length values per row. */
    public ResultSetTable(String[] flatValues, Column[] columns, ValueMapper mapper) throws SQLException {
        metaData = new ListMetaData(columns, null);
        // Values short of a full row at the end are dropped: 7 values over 3 columns give 2 rows.
        for (int r = 0; r + columns.length <= flatValues.length; r += columns.length) {
            DataRow row = new DefaultEntry();
            for (int c = 0; c < columns.length; c++) {
                // Values are keyed by column name, which is how next() reads them back.
                row.put(columns[c].name, flatValues[r + c]);
            }
            rows.add(row);
        }
        initColumns();
    }
}
