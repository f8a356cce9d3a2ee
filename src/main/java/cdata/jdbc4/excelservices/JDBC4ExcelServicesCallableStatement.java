/*
 * Gives CallableStatementImpl a driver-specific class name; its constructor hands the SQL text and
 * the owning connection to the superclass as they are.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.AbstractDriverConnection;
import ZalriVia.CallableStatementImpl;

/**
 * The JDBC 4 CallableStatement class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesCallableStatement extends CallableStatementImpl {

    public JDBC4ExcelServicesCallableStatement(String sql, AbstractDriverConnection connection) {
        super(sql, connection);
    }
}
