package cdata.jdbc4.excelservices;

import ZalriVia.AbstractDriverConnection;
import ZalriVia.Session;

/**
 * The JDBC 4 Connection class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesConnection extends AbstractDriverConnection {

    /**
     * Adds nothing to AbstractDriverConnection; the session goes straight up.
     */
    public JDBC4ExcelServicesConnection(Session session) {
        super(session);
    }
}
