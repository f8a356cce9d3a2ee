package cdata.jdbc4.excelservices;

import ZalriVia.EmptyResultSetImpl;

/**
 * The JDBC 4 EmptyResultSet class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesEmptyResultSet extends EmptyResultSetImpl {

    /**
     * Runs only the superclass's no-argument constructor.
     */
    public JDBC4ExcelServicesEmptyResultSet() {
    }

    /**
     * The column count goes straight to EmptyResultSetImpl.
     */
    public JDBC4ExcelServicesEmptyResultSet(int columnCount) {
        super(columnCount);
    }
}
