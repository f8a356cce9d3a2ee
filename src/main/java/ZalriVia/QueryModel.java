package ZalriVia;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

/**
 * What a query builder reads: the parsed statement, the column metadata of its table (rows keyed
 * ColumnName, other:DataSourceDataType...) and of every table by lower-case name, the builder
 * settings (useidurl, useetags) and the parameter values.
 */
public class QueryModel {

    public QueryStatement query;
    public List<DataRow> columns = new ArrayList<DataRow>();
    /**
     * Keyed by lower-case table name; null until a caller sets it, unlike the other fields.
     */
    public Hashtable<String, List<DataRow>> tableColumns;
    public Properties properties = new Properties();
    /**
     * Values for the statement's parameters.
     */
    public List<ParameterValue> parameters = new ArrayList<ParameterValue>();
}
