package ZalriVia;

import java.util.Hashtable;
import java.util.List;

/**
 * The result of a query: data rows, described by the column definitions of the tables they come
 * from.
 */
public class QueryResultImpl extends ResultSetBase {

    /** With metaOnly, the result has the columns and no rows. */
    public QueryResultImpl(List<DataRow> rows, Hashtable<String, List<DataRow>> columnDefinitions, ConnectionProvider provider,
            Session session, boolean metaOnly) throws Exception {
        metaData = new ListMetaData(null, columnDefinitions, null, session);
        connectionProps = session;
        // With metaOnly, rows is left as the base class has it, so no rows are given.
        if (!metaOnly) {
            this.rows = rows;
        }
        // Runs last, once metaData and rows are set.
        initColumns();
    }

    public QueryResultImpl(List<DataRow> rows, Hashtable<String, List<DataRow>> columnDefinitions, ConnectionProvider provider,
            Session session) throws Exception {
        this(rows, columnDefinitions, provider, session, false);
    }

    public QueryResultImpl(List<DataRow> rows, List<DataRow> columnDefinitions, Session session, Row queryRow) throws Exception {
        // Here session goes in the third argument, not the fourth as in the first constructor.
        metaData = new ListMetaData(null, columnDefinitions, session, null);
        connectionProps = session;
        this.rows = rows;
        initColumns();
    }
}
