package ZalriVia;

import java.sql.Types;

/**
 * A result with no rows: with no columns, or with a count of unnamed ones.
 */
public class EmptyResultSetImpl extends ResultSetBase {

    public EmptyResultSetImpl() {
        this(0);
    }

    public EmptyResultSetImpl(int columnCount) {
        Column[] columns = new Column[columnCount];
        for (int i = 0; i < columnCount; i++) {
            // Every placeholder column is an unnamed VARCHAR; a count of 0 gives an empty column
            // list.
            columns[i] = new Column("", 2000, Types.VARCHAR);
        }
        metaData = new ListMetaData(columns, null);
    }
}
