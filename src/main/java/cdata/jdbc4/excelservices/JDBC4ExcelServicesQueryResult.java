/*
 * Subclasses QueryResultImpl under a driver-specific name and adds no behaviour: each of its three
 * constructors forwards its arguments in the same order. Two of them take column definitions as a
 * table keyed by string plus a connection provider, one of those also taking a metaOnly flag; the
 * third takes a flat list of definitions and a query row instead.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.ConnectionProvider;
import ZalriVia.DataRow;
import ZalriVia.QueryResultImpl;
import ZalriVia.Row;
import ZalriVia.Session;

import java.util.Hashtable;
import java.util.List;

/**
 * The JDBC 4 QueryResult class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesQueryResult extends QueryResultImpl {

    /**
     * The metaOnly flag is passed to the superclass as given.
     */
    public JDBC4ExcelServicesQueryResult(List<DataRow> rows, Hashtable<String, List<DataRow>> columnDefinitions, ConnectionProvider provider,
            Session session, boolean metaOnly) throws Exception {
        super(rows, columnDefinitions, provider, session, metaOnly);
    }

    public JDBC4ExcelServicesQueryResult(List<DataRow> rows, Hashtable<String, List<DataRow>> columnDefinitions, ConnectionProvider provider,
            Session session) throws Exception {
        super(rows, columnDefinitions, provider, session);
    }

    public JDBC4ExcelServicesQueryResult(List<DataRow> rows, List<DataRow> columnDefinitions, Session session, Row queryRow) throws Exception {
        super(rows, columnDefinitions, session, queryRow);
    }
}
