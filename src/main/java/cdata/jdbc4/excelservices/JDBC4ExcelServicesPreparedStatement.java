/*
 * Gives PreparedStatementImpl a driver-specific class name; the constructor forwards the SQL text
 * and the connection to the superclass as they are.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.AbstractDriverConnection;
import ZalriVia.PreparedStatementImpl;

/**
 * The JDBC 4 PreparedStatement class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesPreparedStatement extends PreparedStatementImpl {

    public JDBC4ExcelServicesPreparedStatement(String sql, AbstractDriverConnection connection) {
        super(sql, connection);
    }
}
