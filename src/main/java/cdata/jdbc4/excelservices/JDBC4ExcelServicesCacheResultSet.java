/*
 * Exposes CacheResultSetImpl under a driver-specific class name; the constructor passes the result
 * set information and the source result set straight to the superclass.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.CacheResultSetImpl;
import ZalriVia.ResultSetInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The JDBC 4 CacheResultSet class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesCacheResultSet extends CacheResultSetImpl {

    public JDBC4ExcelServicesCacheResultSet(ResultSetInfo info, ResultSet resultSet) throws SQLException {
        super(info, resultSet);
    }
}
