package cdata.jdbc4.excelservices;

import ZalriVia.AbstractDriverConnection;
import ZalriVia.StatementImpl;

/**
 * The JDBC 4 Statement class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesStatement extends StatementImpl {

    public JDBC4ExcelServicesStatement(AbstractDriverConnection connection) {
        super(connection);
    }
}
