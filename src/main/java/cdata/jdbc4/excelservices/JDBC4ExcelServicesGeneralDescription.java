/*
 * Names a ResultSetTable subclass for the driver and adds nothing of its own: both constructors
 * forward to the superclass, one with prepared rows and the other with a flat array of values,
 * each together with the column set and the value mapper.
 */
package cdata.jdbc4.excelservices;

import ZalriVia.Column;
import ZalriVia.DataRow;
import ZalriVia.ResultSetTable;
import ZalriVia.ValueMapper;

import java.sql.SQLException;
import java.util.List;

/**
 * The JDBC 4 GeneralDescription class that JdbcFactory loads.
 */
public class JDBC4ExcelServicesGeneralDescription extends ResultSetTable {

    public JDBC4ExcelServicesGeneralDescription(List<DataRow> rows, Column[] columns, ValueMapper mapper) throws SQLException {
        super(rows, columns, mapper);
    }

    public JDBC4ExcelServicesGeneralDescription(String[] flatValues, Column[] columns, ValueMapper mapper) throws SQLException {
        super(flatValues, columns, mapper);
    }
}
