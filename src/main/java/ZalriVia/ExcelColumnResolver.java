/*
 * Adjusts an OData query builder for a spreadsheet source. The select option is answered with a
 * comma-separated list of source column names built from the query's selected columns and the
 * context's column metadata, and other options go to the base class. It also supplies a date
 * pattern without a zone and leaves edm.datetime expressions unparenthesized.
 */
package ZalriVia;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Query builder that expands the select option into the list of data source columns
 * referenced by the result table.
 */
public class ExcelColumnResolver extends ODataQueryBuilder {

    private final static String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    @Override
    public String getOptionValue(String option, QueryModel context) throws ODataException {
        String result = null;
        // The option is compared by reference, so only the builder's own selectOption instance
        // takes this path.
        if (option == this.selectOption) {
            result = this.collectColumnNames(context);
        } else {
            result = super.getOptionValue(option, context);
        }
        return result;
    }

    @Override
    protected String getDateFormat() {
        return DATE_TIME_PATTERN;
    }

    @Override
    protected boolean needsParentheses(String expression) {
        // The comparison is case-sensitive, so only the exact lowercase edm.datetime skips
        // parentheses.
        if (expression.equals("edm.datetime")) {
            return false;
        }
        return true;
    }

    /**
     * Constant columns are skipped, and formula columns are expanded into the columns they
     * reference. Each name is looked up in the metadata rows, reduced to its internal top-level
     * name and added once per table. The result is an empty string when the query has no select
     * columns or none of them resolve.
     */
    private String collectColumnNames(QueryModel context) throws ODataException {
        List<DataRow> metaData = context.columns;
        String result = "";
        if( context.query != null && context.query.getSelect() != null && context.query.getSelect().columns != null) {
            ArrayList<String> columnNames = new ArrayList<String>();
            for ( ColumnExpression column : context.query.getSelect().columns) {
                if (column.kind == ExpressionKind.Constant) {
                    continue;
                }
                Vector<ColumnExpression> columns = new Vector<ColumnExpression>(); 
                if(column.kind == ExpressionKind.Formula) {
                    this.collectColumns(columns, column);
                }  else {
                    columns.add(column);
                }

                for (int i = 0; i < columns.size(); i++) {
                    ColumnExpression colExpr = columns.elementAt(i);
                    String columnName = colExpr.name;
                    // A column already emitted under the same table and name is skipped.
                    if (columnNames.contains(colExpr.table + "." + columnName)) {
                        continue;
                    }

                    String columndatatype = "";
                    String innerColumn = "";
                    // Only the first row whose ColumnName matches is used. The loop stops there
                    // even if that row gives no data type, and the column is then dropped.
                    for (DataRow row : metaData) {
                        if (row.getValue("ColumnName") != null && NameMatcher.matches(row.getValue("ColumnName"), columnName)) {
                            String datatype = row.getValue("other:DataSourceDataType");
                            // Falls back to the EDM type mapped from the system data type when no
                            // source type is recorded.
                            if (FunctionUtil.isBlank(datatype)) {
                                datatype = ODataPayloadBuilder.toEdmType(row.getValue("systemdatatype"));
                            }
                            if (!FunctionUtil.isBlank(datatype)) {
                                columndatatype = datatype.toLowerCase();
                                innerColumn = row.getValue("other:int_ColumnName");
                                if (FunctionUtil.isBlank(innerColumn)) {
                                    innerColumn = row.getValue("columnname");
                                }
                            }
                            break;
                        }
                    }
                    // Columns with no resolvable data type are left out of the list.
                    if (!columndatatype.equals("")) {
                        // Only the part before the first dot is kept, so Address.City becomes
                        // Address. Several nested fields therefore collapse into one entry.
                        if (innerColumn.contains(".")) {
                            innerColumn = innerColumn.substring(0, innerColumn.indexOf("."));
                        }
                        if (!columnNames.contains(colExpr.table + "." + innerColumn)) {
                            columnNames.add(colExpr.table + "." + innerColumn);
                            String path = "";
                            // Without joins the names are bare, for example Name,Total. With joins
                            // each name is prefixed by its table, for example Orders/Total.
                            if (context.query.getSelect().joins.size() == 0) {
                                if (result != "") {
                                    result += ",";
                                }
                                result += innerColumn;
                            } else {
                                path = colExpr.table;
                                if (result != "") {
                                    result += ",";
                                }
                                result += path + "/" + innerColumn;
                            }
                        }
                    }
                }
            }
        }           
        return result;
    }
}
