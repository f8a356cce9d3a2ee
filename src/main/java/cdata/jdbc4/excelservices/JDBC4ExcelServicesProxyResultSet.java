/*
 * Wraps ProxyResultSetImpl under a driver-specific name; the constructor forwards the wrapped
 * result set, both column metadata objects and the session to the superclass as they are.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.ColumnMeta;
import ZalriVia.JdbcResultSet;
import ZalriVia.ProxyResultSetImpl;
import ZalriVia.Session;

/**
 * The JDBC 4 ProxyResultSet class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesProxyResultSet extends ProxyResultSetImpl {

    public JDBC4ExcelServicesProxyResultSet(JdbcResultSet resultSet, ColumnMeta rowColumnMeta, ColumnMeta closeColumnMeta, Session session) {
        super(resultSet, rowColumnMeta, closeColumnMeta, session);
    }
}
