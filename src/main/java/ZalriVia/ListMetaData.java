/*
 * Answers JDBC ResultSetMetaData calls from per-column Hashtables held in the inherited columns
 * list. Each accessor turns the 1-based JDBC column number into an index with column - 1, then
 * reads and converts a key such as COLUMN_NAME or DATA_TYPE. When columns is null, the
 * null-checking accessors return fixed defaults. Several flags are constant.
 */
package ZalriVia;

import java.util.Hashtable;
import java.util.List;

class ListMetaData
    extends MetaDataBase
    implements java.sql.ResultSetMetaData
{

  public ListMetaData(Column[] fields, Session conn)
  {
    super(fields, conn);
  }

  public ListMetaData(Column[] fields,
                              Hashtable<String, List<DataRow>> groups,
                              TableRef tr, Session conn) throws
      Exception
  {
    super(fields, groups, tr, conn);
  }

  public ListMetaData(Column[] fields, List<DataRow> rows, Session conn,
                              TableRef tr) throws
      Exception
  {
    super(fields, rows, conn, tr);
  }

  public String getCatalogName(int column) throws java.sql.SQLException
  {
    // The catalog comes from TABLE_CAT only when the ResultsIncludeSchema setting is "fullschema"
    // in any case. Otherwise a fixed name is returned.
    String value = Config.settings.getValue(
        "ResultsIncludeSchema");
	if(value != null && value.toLowerCase().equals("fullschema"))
    {
      if (columns == null)
        return null;
      return (String) columns.get(column - 1).get("TABLE_CAT");
    }
	return "Datavale";
  }

  public String getColumnClassName(int column) throws
      java.sql.SQLException
  {
    return null;
  }

  public int getColumnCount() throws java.sql.SQLException
  {
    if (columns == null)
      return 0;
    return columns.size();
  }

  public int getColumnDisplaySize(int column) throws
      java.sql.SQLException
  {
    // The display size is the same as the precision, so it follows the same numeric/size rule.
    return getPrecision(column);
  }

  public String getColumnLabel(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return null;
    return (String)columns.get(column - 1).get("COLUMN_NAME");
  }

  public String getColumnName(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return null;
    return (String)columns.get(column - 1).get("COLUMN_NAME");
  }

  public boolean isKeyColumn(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return false;
    boolean iskeycol = false;
    try
    {
      // A missing ISKEY value makes toString throw, and that exception, like any parse failure, is
      // caught and gives false.
      iskeycol = BooleanParser.parse(
          columns.get(column - 1).get("ISKEY").toString());
    }
    catch (Exception e)
    {
      iskeycol = false;
    }
    return iskeycol;
  }

  public int getColumnType(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return java.sql.Types.VARCHAR;
    // DATA_TYPE must hold the text of a java.sql.Types code. With no columns, VARCHAR is reported.
    return Integer.valueOf(columns.get(column - 1).get("DATA_TYPE").
                           toString()).intValue();
  }

  public java.util.Hashtable getColumnInfo(int column)
      throws java.sql.SQLException
  {
    if (columns == null)
    {
      return null;
    }
    return columns.get(column - 1);
  }

  public String getColumnTypeName(int column) throws
      java.sql.SQLException
  {
    if (columns == null)
      return null;
    return columns.get(column - 1).get("TYPE_NAME").toString();
  }

  public int getPrecision(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return 0;
    Object value;
    // Integer, bigint, decimal, smallint, float, real and double columns read NUMERICPRECISION,
    // and all other types read COLUMN_SIZE. For example, INTEGER uses NUMERICPRECISION while
    // VARCHAR uses COLUMN_SIZE. A missing value throws a NullPointerException.
    switch (getColumnType(column))
    {
      case java.sql.Types.INTEGER:
      case java.sql.Types.BIGINT:
      case java.sql.Types.DECIMAL:
      case java.sql.Types.SMALLINT:
      case java.sql.Types.FLOAT:
      case java.sql.Types.REAL:
      case java.sql.Types.DOUBLE:
        value = columns.get(column - 1).get("NUMERICPRECISION");
        return Integer.valueOf(value.toString()).intValue();
      default:
        value = columns.get(column - 1).get("COLUMN_SIZE");
        return Integer.valueOf(value.toString()).intValue();
    }
  }

  public int getScale(int column) throws java.sql.SQLException
  {
    if(columns == null)
      return 0;

    Object value = columns.get(column - 1).get("DECIMAL_DIGITS");
    return Integer.valueOf(value.toString()).intValue();
  }

  public String getSchemaName(int column) throws java.sql.SQLException
  {
    if(columns == null)
      return null;
    return (String) columns.get(column - 1).get("TABLE_SCHEM");
  }

  public String getTableName(int column) throws java.sql.SQLException
  {
    if(columns == null)
      return null;
    return (String)columns.get(column - 1).get("TABLE_NAME");
  }

  public boolean isAutoIncrement(int column) throws java.sql.SQLException
  {
    if(columns == null)
      return false;
    boolean value = false;
    Object tmpObj = columns.get(column - 1).get("IsAutoIncrement");
    // A missing or empty IsAutoIncrement value gives false without any parsing. A value that fails
    // to parse also gives false.
    if(tmpObj == null || tmpObj.equals(""))
       return false;
    try
    {
      value = BooleanParser.parse(tmpObj.toString());
    }
    catch (Exception e)
    {
      value = false;
    }
    return value;
  }

  public boolean isCaseSensitive(int column) throws
      java.sql.SQLException
  {
    return true;
  }

  public boolean isCurrency(int column) throws java.sql.SQLException
  {
    return false;
  }

  public boolean isDefinitelyWritable(int column) throws
      java.sql.SQLException
  {
    return false;
  }

  public int isNullable(int column) throws java.sql.SQLException
  {
    if (columns == null)
      return columnNoNulls;
    // NULLABLE must hold the integer text of a JDBC nullability constant.
    Object value = columns.get(column - 1).get("NULLABLE");
    return Integer.valueOf(value.toString()).intValue();
  }

  public boolean isReadOnly(int column) throws java.sql.SQLException
  {
    if(columns == null)
       return false;

    Object value = columns.get(column - 1).get("ISREADONLY");
    // Boolean.valueOf gives true only for "true" in any case, and any other text is false.
    return Boolean.valueOf(value.toString()).booleanValue();
  }

  public boolean isSearchable(int column) throws java.sql.SQLException
  {
    return false;
  }

  public boolean isSigned(int column) throws java.sql.SQLException
  {
    return false;
  }

  public boolean isWritable(int column) throws java.sql.SQLException
  {
    return false;
  }
}
