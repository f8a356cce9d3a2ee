/*
 * Translates a parsed SQL query into OData URL query option strings: the select list, expand,
 * filter, order-by, count mode and the joined table names. getOptionValue asks buildOption for a
 * named option and falls back to the base builder when the result is empty. The first buildOption
 * call for a SELECT sets up shared state: the OData version, the filter with pseudo-column and
 * join conditions removed, aliases, per-table navigation maps and the id/etag flags. Later calls
 * reuse that state. The select option fills pendingExpansions, which the expand option reads, so
 * select must be built before expand for column lists to appear in $expand.
 */
package ZalriVia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * The SELECT setup runs once per instance, because initialized is never cleared. State taken from
 * the first SELECT query is therefore reused by every later call on the same object.
 */
public class ODataQueryBuilder extends BaseQueryBuilder
{
    /**
     * Option names are compared with equalsIgnoreCase in buildOption, so callers may pass them in
     * any case.
     */
    private static String countOption = "ODataCount";
    private static String orderByOption = "ODataOrderBy";

    protected static String selectOption = "ODataSelect";
    /**
     * Only the count, order-by, select and filter names are added by getSupportedOptions. The
     * expand and joined-tables names are still answered by buildOption when a caller asks for them
     * directly.
     */
    private static String expandOption = "ODataExpand";
    private static String filterOption = "ODataFilter";
    private static String joinedTablesOption = "ODataJoinedTables";
    /** The pseudo columns: WHERE-only inputs taken out of the filter (Session lists them under PseudoColumns). */
    static String[] ignoredOptions = {"Filter", "QueryOptions", "InlineColumns", "InlineData", "DirectUrl"};

    /**
     * Parses date and time literal text in formatLiteral before it is written out again in the
     * payload builder's date, time or date-time format.
     */
    private DateConverter valueFormatter = new DateConverter();
    /**
     * Stays 3 until the first metadata row supplies other:detected_odata_version. A value of 4 or
     * more switches select, expand, filter, literal and function-argument formatting to the
     * version 4 forms.
     */
    private double odataVersion = 3;
    /**
     * When true, columns named etag (any case) are left out of the select list; the useetags
     * property can turn this off.
     */
    private boolean useETags = true;
    /**
     * When true, columns named id (any case) are left out of the select list; the useidurl
     * property can turn this off.
     */
    private boolean useIdUrl = true;
    /**
     * Set when the query has join clauses. Column references must then be qualified: they are
     * split by resolveQualifiedName, and splitName rejects a name with fewer than two parts.
     */
    private boolean hasJoins = false;
    private boolean initialized = false;

    /**
     * One navigation property of an entity. name is the navtables entry, target is the navtargets
     * entry at the same position, and isCollection says whether the navigation leads to many rows.
     * isCollection stays true when naviscollection has no entry at that position.
     */
    class JoinEntry
    {
        public String name;
        public String target;
        public boolean isCollection = true;
    }

    class OptionHolder {
        public String table;
        public String tableAlias;
        public String source;
        public String target;
        public boolean nullable = false;
        public boolean required = false;
        public boolean keyed = false;
    }

    /**
     * Table named in the FROM clause, or the target of a write statement. Navigation maps are
     * looked up by its lower-cased form.
     */
    private String entityName = "";
    /**
     * WHERE tree left after pseudo-column conditions and join equalities have been removed; null
     * when nothing is left, so the filter option then writes nothing for the main table.
     */
    private FilterExpression filter = null;
    /**
     * Keys are the names that aliases resolve to, and values are the aliases. resolveAlias and
     * resolveColumnName search the values and return the key.
     */
    private java.util.Hashtable<String, String> aliases = new Hashtable<String, String>();
    /**
     * Table key from tableColumns mapped to that table's navigation map (navigation name to
     * JoinEntry). Lookups lower-case the table name, so they only hit when the tableColumns keys
     * are lower case.
     */
    private Hashtable<String, Hashtable> navigations = new java.util.Hashtable<String, Hashtable>();
    /**
     * Right-hand values of the removed pseudo-column conditions, keyed by the column name exactly
     * as written in the query.
     */
    private Hashtable<String, String> ignoredValues = new Hashtable<String, String>();
    /**
     * Navigation target mapped to the columns to select inside it. In version 4 the value is a
     * comma-separated column list. In version 3 it is an empty string, because those columns go
     * into $select as Target/Column and the entry only marks the target for $expand.
     */
    private Hashtable<String, String> pendingExpansions = new Hashtable<String, String>();

    @Override
    public List<String> getSupportedOptions()
    {
        // The names are appended to whatever list the base builder returns.
        List options = super.getSupportedOptions();

        options.add(countOption);
        options.add(orderByOption);
        options.add(selectOption);
        options.add(filterOption);
        return options;
    }

    @Override
    public String getOptionValue(String optionName, QueryModel context) throws ODataException
    {
        // A null or empty result hands the option to the base class. For example, a filter with no
        // conditions still gets the base class's value.
        String value = buildOption(optionName, context);
        if (value == null || value.length() <= 0) {
            value = super.getOptionValue(optionName, context);
        }
        return value;
    }


    /**
     * Builds one option string. A write statement refreshes entityName and filter on every call; a
     * SELECT is set up only once. The method then dispatches on the option name, and an unknown
     * name yields an empty string, which getOptionValue passes on to the base class.
     */
    private String buildOption(String optionName, QueryModel context) throws ODataException
    {
        // Metadata rows for the main table, one DataRow per column. With joins, the per-table rows
        // come from context.tableColumns instead.
        List rows = context.columns;
        if (context.query == null || context.query.getSelect() == null) {
            // Write statements have no select, joins or ordering, so only the table and the WHERE
            // tree are taken, without pruning.
            if (context.query != null && context.query.getWriteStatement() != null) {
                entityName = context.query.getWriteStatement().table;
                filter = context.query.getWriteStatement().where;
            }
        }
        else {
            if (initialized == false) {
                // The OData version is read from the first metadata row, with 3 as the value
                // passed for a missing or unparsable entry.
                if (rows.size() > 0) {
                    DataRow columns = (DataRow)rows.get(0);
                    odataVersion = StringUtils.parseDouble(columns.get("other:detected_odata_version"), 3);
                }
                // stripIgnoredOptions records pseudo-column values in ignoredValues. It returns
                // null when every condition was a pseudo column.
                filter = stripIgnoredOptions(context.query.getSelect().where);
                entityName = context.query.getSelect().table;
                // The select expression's alias map replaces the empty default, so every later
                // alias resolution in this instance uses it.
                aliases = context.query.getSelect().aliases;

                if (context.query.getSelect().joins.size() > 0) {
                    hasJoins = true;
                    // With joins, equality conditions between two known tables become join
                    // conditions and drop out of the filter as well.
                    filter = pruneJoins(filter, context.tableColumns, context.query.getSelect().joins);
                    // Navigation maps are built only when per-table metadata exists; without it,
                    // navigations stays empty.
                    if (context.tableColumns != null) {
                        buildNavigations(context, context.tableColumns);
                    }
                    if (context.tableColumns != null) {
                        buildNavigations(context, context.tableColumns);
                    }
                }

                // Only a non-empty property overrides the default of true; parseBoolean also
                // receives true as its fallback.
                if (!StringUtils.isNullOrEmpty(context.properties.getProperty("useidurl"))) {
                    useIdUrl =  StringUtils.parseBoolean(context.properties.getProperty("useidurl"), true);
                }

                if (! StringUtils.isNullOrEmpty(context.properties.getProperty("useetags"))) {
                    useETags = StringUtils.parseBoolean(context.properties.getProperty("useetags"), true);
                }
                initialized = true;
            }
        }


        // Builds $select. Constant columns are skipped, and formula columns contribute the plain
        // columns found in their arguments. Each resulting column is looked up in the metadata to
        // find its service name. Columns of the main table, or of any table when there are no
        // joins, go straight into the list. Columns of joined tables are routed to their
        // navigation property.
        if (optionName.equalsIgnoreCase(selectOption)) {
            String selectList = "";
            if (context.query != null && context.query.getSelect() != null && context.query.getSelect().columns != null) {
                // Holds table.column keys so the same column is listed only once, for example
                // SELECT a, a, or a formula that repeats its argument.
                ArrayList<String> processed = new ArrayList<String>();
                for (ColumnExpression col : context.query.getSelect().columns) {
                    if (col.kind == ExpressionKind.Constant) {
                        continue;
                    }

                    Vector<ColumnExpression> columnsInColumn = new Vector<ColumnExpression>();
                    if (col.kind == ExpressionKind.Formula) {
                        collectColumns(columnsInColumn, col);
                    }
                    else {

                        columnsInColumn.add(col);
                    }

                    for (int i=0; i < columnsInColumn.size(); i++) {
                        ColumnExpression colInColumn = columnsInColumn.elementAt(i);

                        String passedInColumn = "";
                        java.util.Hashtable joins = new java.util.Hashtable();
                        // Navigation map of the main entity. It stays empty when the entity has
                        // none, and then joined columns use their table name as the navigation
                        // name.
                        if (navigations.containsKey(entityName.toLowerCase())) {
                            joins = navigations.get(entityName.toLowerCase());
                        }
                        passedInColumn = colInColumn.name;

                        List applicableRows = rows;
                        // With joins the name is qualified. Its alias resolves to a table name,
                        // and the lower-cased table name selects that table's metadata rows.
                        if (hasJoins) {
                            ColumnRef qualifiedColumn = resolveQualifiedName(passedInColumn);
                            passedInColumn = qualifiedColumn.column;
                            applicableRows = context.tableColumns.get(qualifiedColumn.alias.toLowerCase());
                        }

                        // The first duplicate check uses the query's column name. A second check
                        // after the metadata lookup uses the service name, because the two can
                        // differ.
                        if (processed.contains(colInColumn.table + "." + passedInColumn) || (useIdUrl && passedInColumn.toLowerCase().equals("id")) || (useETags && passedInColumn.toLowerCase().equals("etag"))) {
                            continue;
                        }
                        String columnType = "";
                        String columnName = "";
                        String primitiveType = "";

                        // The first row whose ColumnName matches is used. The type comes from
                        // other:DataSourceDataType, or else from systemdatatype or datatype mapped
                        // through toEdmType. The service name comes from other:int_ColumnName, or
                        // else columnname. A matching row with no resolvable type leaves
                        // columnType empty.
                        Iterator<DataRow> rit = applicableRows.iterator();
                        while (rit.hasNext()) {
                            DataRow row = rit.next();
                            if (row.get("ColumnName") != null && NameMatcher.matches(row.get("ColumnName"), passedInColumn)) {
                                primitiveType = row.get("other:DataSourceDataType");
                                if (StringUtils.isNullOrEmpty(primitiveType)) {
                                    String sourceType = row.get("systemdatatype");

                                    if (StringUtils.isNullOrEmpty(sourceType)) {
                                        sourceType = row.get("datatype");
                                    }
                                    primitiveType = ODataPayloadBuilder.toEdmType(sourceType);
                                }
                                if (!StringUtils.isNullOrEmpty(primitiveType)) {
                                    columnType = primitiveType.toLowerCase();
                                    columnName = row.get("other:int_ColumnName");
                                    if (StringUtils.isNullOrEmpty(columnName)) {
                                        columnName = row.get("columnname");
                                    }
                                }
                                break;
                            }
                        }

                        // Columns without a matching typed row, or typed aggregate, are left out
                        // of $select.
                        if (columnType.equals("") || columnType.toLowerCase().equals("aggregate")) {
                            continue;
                        }

                        // A dotted service name is a property inside a complex property, and only
                        // the part before the first dot is selected. For example, Address.City and
                        // Address.Zip both become Address, and the second is then dropped by the
                        // check below.
                        String formattedColumnName = columnName;
                        if (columnName.contains(".")) {
                            formattedColumnName =(columnName.substring(0, columnName.indexOf(".")));
                        }

                        if (processed.contains(colInColumn.table + "." + formattedColumnName)) {
                            continue;
                        }
                        processed.add(colInColumn.table + "." + formattedColumnName);

                        // The table comparison is case-sensitive and uses the table name exactly
                        // as the query wrote it.
                        if (entityName.equals(colInColumn.table) || context.query.getSelect().joins.size() == 0) {
                            if (selectList != "") {
                            selectList += ",";
                        }
                            selectList += formattedColumnName;
                        }
                        else {
                            // refName is the navigation target that the joined table maps to, or
                            // the table name itself when the main entity has no navigation of that
                            // name.
                            String refName = colInColumn.table;
                            if (joins.containsKey(colInColumn.table)) {
                                refName = ((JoinEntry)joins.get(colInColumn.table)).target;
                            }

                            // Version 4 nests the column inside the expansion. pendingExpansions
                            // builds a comma-separated list per target; for example, Orders gets
                            // Amount,Total after two columns, which the expand option writes as
                            // Orders($select=Amount,Total).
                            if (odataVersion >= 4) {
                                String currentColumns = "";
                                if (pendingExpansions.containsKey(refName)) {
                                    currentColumns = pendingExpansions.get(refName);

                                    currentColumns += ",";
                                }

                                currentColumns += formattedColumnName;
                                pendingExpansions.put(refName, currentColumns);
                            }
                            else {
                                if (selectList != "") {
                                    selectList += ",";
                                }
                                selectList += refName + "/" + formattedColumnName;

                                if (pendingExpansions.containsKey(refName) == false) {
                                    pendingExpansions.put(refName, "");
                                }
                            }
                        }
                    }
                }

            }
            return selectList;  
        }
        else if (optionName.equalsIgnoreCase(joinedTablesOption)) {
            // Join table names in join order, comma separated, exactly as written in the query.
            String value = "";
            if (context.query.getSelect() != null && context.query.getSelect().joins != null) {
                for (int i=0; i < context.query.getSelect().joins.size(); i++) {
                    if (value.length() > 0) {
                        value += ",";
                    }
                    value += context.query.getSelect().joins.get(i).table;
                }
            }
            return value;
        }

        // Builds $expand from the join clauses. Each joined table must be a navigation of the main
        // entity, otherwise an error is thrown. Join conditions are turned into filters for the
        // joined table. Entries are sorted into one-to-one and one-to-many by isCollection, and at
        // most one one-to-many join is allowed.
        if (optionName.equalsIgnoreCase(expandOption)) {
            String expand = "";
            if (context.query.getSelect() != null && context.query.getSelect().joins != null) {
                entityName = context.query.getSelect().table;
                java.util.Hashtable joins = navigations.get(entityName.toLowerCase());
                java.util.Hashtable oneToOne = new java.util.Hashtable();
                java.util.Hashtable oneToMany = new java.util.Hashtable();

                for (int i=0; i < context.query.getSelect().joins.size(); i++) {
                    JoinClause curJoin = context.query.getSelect().joins.get(i);

                    // The join table name is matched case-sensitively, as written, against the
                    // navtables entries.
                    if (joins.containsKey(curJoin.table) == false) {
                        throw LocalizedMessages.createException("SQLException", "{0} cannot be joined to {1}." + " There is no navigation property in the OData structure that navigates from {0} to {1}.", new Object[] {entityName, curJoin.table});
                    }

                    String filterStr = "";
                    // The condition is rendered with the joined table's own navigation map and
                    // with its name as alias. appendFilter then moves a column of that table to
                    // the left side of a column-to-column comparison.
                    if (curJoin.condition != null) {
                        StringBuilder oDataFilter = new StringBuilder();
                        appendFilter(curJoin.condition, oDataFilter, context.parameters, context, context.query.getSelect().columns, navigations.get(curJoin.table.toLowerCase()), curJoin.table);
                        filterStr = oDataFilter.toString();
                    }

                    JoinEntry entry = (JoinEntry)joins.get(curJoin.table);

                    if (entry.isCollection) {
                        oneToMany.put(entry.target, filterStr);
                    }
                    else {
                        oneToOne.put(entry.target, filterStr);
                    }
                }

                // Only one collection-valued navigation can be expanded per query. For example,
                // joining two tables that are both collections of the main entity throws.
                if (oneToMany.size() > 1) {
                    throw LocalizedMessages.createException("SQLException", "Unable to perform the requested join. There are too many child tables of {0} with a one-to-many relationship.", new Object[] {entityName});
                }

                // Targets collected by the select option are written first, in hashtable order,
                // each with the filter of its join. That filter is removed from the maps so it is
                // not written a second time below.
                Enumeration<String> selectEnumerator = pendingExpansions.keys();
                while (selectEnumerator.hasMoreElements()) {
                    String columnName = selectEnumerator.nextElement();
                    String filterStr = "";
                    if (oneToOne.containsKey(columnName)) {
                        filterStr = (String)oneToOne.get(columnName);
                        oneToOne.remove(columnName);
                    }
                    else if (oneToMany.containsKey(columnName)) {
                        filterStr = (String)oneToMany.get(columnName);
                        oneToMany.remove(columnName);
                    }
                    String selectList = "";
                    if (pendingExpansions.containsKey(columnName)) {
                        selectList = pendingExpansions.get(columnName);
                    }

                    if (expand.length() > 0) {
                        expand = expand + ",";
                    }
                    expand = expand + columnName;
                    // Only version 4 appends nested options. Version 3 writes just the target
                    // name, and the filter option adds its join condition to the main filter
                    // instead.
                    if (odataVersion >= 4) {
                        // For example, selectList Amount,Total and filter (Status eq 'A') give
                        // Orders($select=Amount,Total;$filter=(Status eq 'A')).
                        if ((!StringUtils.isNullOrEmpty(selectList)) && (!StringUtils.isNullOrEmpty(filterStr))) {
                            expand = expand + "($select=" + selectList + ";";
                            expand = expand + "$filter=" + filterStr + ")";
                        }
                        else {
                            if (!StringUtils.isNullOrEmpty(selectList)) {
                                expand = expand + "($select=" + selectList + ")";
                            }
                            else {
                                if (!StringUtils.isNullOrEmpty(filterStr)) {
                                    expand = expand + "($filter=" + filterStr + ")";
                                }
                            }
                        }
                    }
                }

                // The remaining one-to-many join, if any, is written without options. At most one
                // can remain because of the size check above.
                if (oneToMany.size() > 0) {
                    if (expand.length() > 0) {
                        expand = expand + ",";
                    }

                    Enumeration<String> oneToManyEnumerator = oneToMany.keys();
                    expand = expand + oneToManyEnumerator.nextElement();
                }

                // One-to-one joins that no selected column referred to are appended by name only,
                // in hashtable order.
                Enumeration<String> oneToOneEnumerator = oneToOne.keys();
                while (oneToOneEnumerator.hasMoreElements()) {
                    if (expand.length() > 0) {
                        expand = expand + ",";
                    }
                    expand = expand + oneToOneEnumerator.nextElement();
                }
            }

            return expand;  
        }

        // Builds $orderby. Each ORDER BY item is mapped through resolveColumnName and looked up
        // only in the main table's metadata rows. A dotted service name becomes a path, for
        // example Address.City becomes Address/City, and descending items get " desc".
        if (optionName.equalsIgnoreCase(orderByOption)) {
            StringBuilder orderByExp = new StringBuilder();
            OrderByExpression originalExp = context.query.orderBy;
            if (originalExp != null && originalExp.items != null) {
                for (OrderByItem item : originalExp.items) {
                    String itemColumn = resolveColumnName(item.column, context.query.getSelect().columns);
                    Iterator<DataRow> rit = rows.iterator();
                    String columnType = "";
                    String columnName = "";
                    String primitiveType = "";
                    while (rit.hasNext()) {
                        DataRow row = rit.next();
                        if (row.get("ColumnName") != null && NameMatcher.matches(row.get("ColumnName"), itemColumn)) {
                            primitiveType = row.get("other:DataSourceDataType");
                            if (StringUtils.isNullOrEmpty(primitiveType)) {
                                columnType = row.get("systemdatatype");

                                if (StringUtils.isNullOrEmpty(columnType)) {
                                    columnType = row.get("datatype");
                                }
                                primitiveType = ODataPayloadBuilder.toEdmType(columnType);
                            }
                            columnType = primitiveType.toLowerCase();
                            columnName = row.get("other:int_ColumnName");
                            if (StringUtils.isNullOrEmpty(columnName)) {
                                columnName = row.get("columnname");
                            }
                            break;
                        }
                    }
                    // Items without a type, aggregate items, and items named id or etag are
                    // dropped; id and etag are dropped whatever useIdUrl and useETags say.
                    if (columnType.equals("") || columnType.equals("aggregate") || itemColumn.toLowerCase().equals("id") || itemColumn.toLowerCase().equals("etag")) {
                        continue;
                    }
                    String itemName = item.column;
                    if (columnName.contains(".")) {
                        columnName = (columnName.substring(0, columnName.indexOf("."))) + "/" + (columnName.substring(columnName.indexOf(".") + 1, columnName.length()));
                    }
                    orderByExp.append(columnName);

                    if (item.direction == SortDirection.Desc) {
                        orderByExp.append(" desc");
                    }
                    orderByExp.append(",");
                }
                // Every kept item appends a trailing comma, which is removed once at the end; if
                // no item is kept, the result is empty.
                if (orderByExp.toString().endsWith(",")) {
                    orderByExp.delete(orderByExp.toString().length() - 1, orderByExp.toString().length());
                }
            }
            return orderByExp.toString();
        }
        else if (optionName.equalsIgnoreCase(filterOption)) {
            StringBuilder oDataFilter = new StringBuilder();
            if (context.query != null && context.query.getSelect() != null && filter != null) {
                appendFilter(filter, oDataFilter, context.parameters, context, context.query.getSelect().columns, navigations.get(entityName.toLowerCase()), context.query.getSelect().table);
            }
            if (odataVersion < 4 && context.query != null && context.query.getSelect() != null && context.query.getSelect().joins.size() > 0) {
                for (int i=0; i < context.query.getSelect().joins.size(); i++) {
                    // The join type is compared case-sensitively with NATURAL.
                    if (! context.query.getSelect().joins.get(i).joinType.equals("NATURAL")) {
                        StringBuilder joinFilter = new StringBuilder();
                        // Here join conditions are rendered with the main entity's navigation map
                        // and table name, unlike in the expand option, which uses the joined
                        // table's.
                        appendFilter(context.query.getSelect().joins.get(i).condition, joinFilter, context.parameters, context, context.query.getSelect().columns, navigations.get(entityName.toLowerCase()), context.query.getSelect().table);
                        if (joinFilter.length() > 0) {
                            if (oDataFilter.length() > 0) {
                                oDataFilter.append(" and ");
                            }
                            oDataFilter.append(joinFilter.toString());
                        }
                    }
                }
            }

            return oDataFilter.toString();
        }

        // A COUNT formula column gives CountOnly when it is the only column, and InlineCount
        // otherwise. A select without one gives None. A non-select query gives an empty string,
        // which hands the option to the base class.
        if (optionName.equalsIgnoreCase(countOption)) {
            SelectExpression selectExp = context.query != null ? context.query.getSelect() : null;
            if (selectExp != null) {
                List<ColumnExpression> columns = context.query.getSelect().columns;
                for (ColumnExpression col : columns) {
                    if (col.kind == ExpressionKind.Formula && "COUNT".equals(col.name.toUpperCase())) {
                        return context.query.getSelect().columns.size() > 1 ? "InlineCount" : "CountOnly";
                    }
                }
                return "None";
            }
            return "";
        }

        return "";
    }


    /**
     * Walks a formula's arguments depth-first and appends every plain column in argument order.
     * Nested formulas are descended into, and constants and other argument kinds are ignored. For
     * example, CONCAT(a, UPPER(b)) adds a, then b.
     */
    protected void collectColumns(java.util.Vector<ColumnExpression> columns, ColumnExpression column) {

        if (column.kind == ExpressionKind.Formula) {
            FunctionExpression functionColumn = (FunctionExpression)column;
            for (int i =0; i<functionColumn.arguments.size(); i++) {

                if (functionColumn.arguments.elementAt(i) instanceof ColumnExpression) {
                    collectColumns(columns, (ColumnExpression)functionColumn.arguments.elementAt(i));
                }
            }
        }
        else if (column.kind == ExpressionKind.Column) {

            ColumnExpression columnExp = column;
            columns.add(columnExp);
        }
    }


    /**
     * Turns a query column reference into the name used for metadata lookup. A qualifier is
     * resolved from alias to table. It is kept, with its dot, when there are joins or when it
     * names a table other than the query's; otherwise it is dropped. A column part that equals a
     * select alias is replaced by that column's name after its last dot.
     */
    private String resolveColumnName(String alias, List<ColumnExpression> selectColumns) {
        String tableName = "";
        String columnName = alias;
        String tableAlias = "";
        // A dot at position 0 is not treated as a qualifier. For example, with SELECT o.Total AS t
        // FROM Orders o and no joins, o.t gives Orders, which is dropped, and then Total.
        if (alias.indexOf('.') > 0)  {
            tableName = alias.substring(0, alias.indexOf('.'));
            columnName = alias.substring(alias.indexOf('.') + 1);

            // The loop stops at the first key whose alias value matches, switching to that key, or
            // at a key that itself matches. Hashtable order decides which one wins when several
            // match.
            Enumeration<String> keys = aliases.keys();
            while (keys.hasMoreElements()) {
                String newKey = keys.nextElement();

                if (tableName.equalsIgnoreCase(aliases.get(newKey))){
                    tableName = newKey;
                    break;
                }
                else if (tableName.equalsIgnoreCase(newKey)){
                    break;
                }
            }

            // Without joins, a name qualified by the query's one table is that table's column.
            tableName = hasJoins || !tableName.equalsIgnoreCase(entityName) ? tableName + "." : "";
        }

        // The loop does not stop at a match, so the last select column whose alias matches decides
        // the name.
        for (ColumnExpression col : selectColumns) {
            if (col.alias.equalsIgnoreCase(columnName)) {
                columnName = col.name;
                if ((columnName.indexOf('.') > 0)){
                    columnName = columnName.substring(columnName.lastIndexOf('.') + 1);
                }
            }
        }
        return tableName + columnName;
    }


    /**
     * Recursively writes OData filter text for expr into sb and returns whether anything was
     * written. Logical nodes render both sides into separate buffers and then combine them.
     * Comparison nodes map the SQL operator, put the column first, and look up metadata for its
     * type and service name. They then use a function, collection, navigation-collection, LIKE or
     * plain form. navs is the navigation map of the table named by alias.
     */
    private boolean appendFilter(FilterExpression expr, StringBuilder sb, List<ParameterValue> parameters, QueryModel context, List<ColumnExpression> selectColumns, java.util.Hashtable navs, String alias) throws ODataException {
        boolean hasSomething = false;

        if (expr instanceof LogicalExpression) { 
            LogicalExpression logicalExpr = (LogicalExpression)expr;
            StringBuilder left = new StringBuilder();
            boolean hasLeft     = appendFilter(logicalExpr.left, left, parameters, context, selectColumns, navs, alias);
            StringBuilder right = new StringBuilder();
            boolean hasRight     = appendFilter(logicalExpr.right, right, parameters, context, selectColumns, navs, alias); 
            // For example, for integer columns a and b, a = 1 AND b = 2 becomes ((a eq 1) and (b
            // eq 2)); each comparison carries its own parentheses from needsParentheses.
            if (hasLeft && hasRight) {
                sb.append("(" );
                sb.append(left.toString());
                sb.append(" ");
                switch (logicalExpr.operator)
                {
                case And:
                    sb.append("and ");
                    break;
                case Or:
                    sb.append("or ");
                    break;
                }
                sb.append(right.toString());
                 sb.append(")" );
                hasSomething = true;
            }
            else {
                // When only one side rendered, it is copied without extra parentheses. A dropped
                // operand of AND or OR therefore leaves the other operand alone, and when neither
                // side rendered, false is returned.
                StringBuilder firstSideWithData = null;

                if (hasLeft) {
                    firstSideWithData = left; 
                }
                if (hasRight) {
                    firstSideWithData = right; 
                }
                if (firstSideWithData != null) {
                    sb.append(firstSideWithData.toString());
                    hasSomething = true;
                }
            }
        }
        else {
            boolean isLike = false;
            ComparisonExpression compExp = (ComparisonExpression)expr;
            // The operator is upper-cased for matching, so IS NOT must be written with a single
            // space to be recognized.
            String operator = compExp.operator.toUpperCase();
            boolean isNull = false;
            boolean isValidOperator = true;

            String serviceOperatorSymbol = "";
            if (operator.equals("=") || operator.equals("==")) {
                serviceOperatorSymbol = "eq";
            }
            else if (operator.equals(">=")) {
                serviceOperatorSymbol = "ge";
            }
            else if (operator.equals("<>") || operator.equals("!=")) {
                serviceOperatorSymbol = "ne";
            }
            else if (operator.equals("<=")) {
                serviceOperatorSymbol = "le";
            }
            else if (operator.equals("<")) {
                serviceOperatorSymbol = "lt";
            } 
            else if (operator.equals(">")) {
                serviceOperatorSymbol = "gt";
            }
            else if (operator.equals("IS")) {
                serviceOperatorSymbol = "eq";
                isNull = true;
            }
            else if (operator.equals("IS NOT")) {
                serviceOperatorSymbol = "ne";
                isNull = true;
            }
            else if (operator.equals("LIKE")) {
                isLike = true;
                serviceOperatorSymbol = compExp.operator;
            }
            else {
                serviceOperatorSymbol = compExp.operator; 
                isValidOperator = false;
            }

            String columnName      = resolveColumnName(compExp.left.value, selectColumns);
            String originalRightName  = compExp.right.value;
            String rightName = originalRightName;
            String formedColumnName = "";
            ValueType rightOperandType = compExp.right.type;
            Operand operand = compExp.right;
            Operand operand2 = compExp.left;

            // A literal on the left and a column on the right are swapped so the column comes
            // first, and ordering operators are mirrored; for example, 5 < Price becomes Price gt
            // 5. eq, ne and LIKE are kept as they are.
            if (compExp.left.type == ValueType.Bool || compExp.left.type == ValueType.Null || compExp.left.type == ValueType.Number || compExp.left.type == ValueType.Str || compExp.left.type == ValueType.UnquotedStr) {
                if (compExp.right.type == ValueType.Identifier) {
                    columnName = compExp.left.value;
                    rightOperandType = compExp.left.type;
                    operand = compExp.left;
                    operand2 = compExp.right;
                    columnName = resolveColumnName(compExp.right.value, selectColumns);

                    if (!serviceOperatorSymbol.equals("eq") && !serviceOperatorSymbol.equals("ne") && !operator.equals("LIKE")) {
                        if (serviceOperatorSymbol.equals("ge")) {
                            serviceOperatorSymbol = "le";
                        }
                        else if (serviceOperatorSymbol.equals("le")) {
                            serviceOperatorSymbol = "ge";
                        }
                        else if (serviceOperatorSymbol.equals("gt")) {
                            serviceOperatorSymbol = "lt";
                        }
                        else if (serviceOperatorSymbol.equals("lt")) {
                            serviceOperatorSymbol = "gt";
                        }
                    }
                }
            }
            else if (compExp.right.type == ValueType.Identifier && compExp.left.type == ValueType.Identifier) {
                if (rightName.indexOf('.') > 0) {
                    rightName = resolveColumnName(originalRightName, selectColumns);

                    // If the right column belongs to the alias table and the left is qualified by
                    // another table, the sides swap so the alias table's column is on the left,
                    // and the operator is mirrored. This happens only for recognized operators and
                    // only when neither side is a function call.
                    if (isValidOperator && compExp.leftFunction == null && compExp.rightFunction == null && rightName.startsWith(alias + ".") && columnName.indexOf('.') > 0 && columnName.startsWith(alias + ".") == false) 
                    {
                        String temp = columnName;
                        columnName = rightName;
                        rightName = temp;

                        rightOperandType = compExp.left.type;
                        operand2 = compExp.right;
                        operand = compExp.left;

                        if (!serviceOperatorSymbol.equals("eq") && !serviceOperatorSymbol.equals("ne") && !operator.equals("LIKE")) {
                            if (serviceOperatorSymbol.equals("ge")) {
                                serviceOperatorSymbol = "le";
                            }
                            else if (serviceOperatorSymbol.equals("le")) {
                                serviceOperatorSymbol = "ge";
                            }
                            else if (serviceOperatorSymbol.equals("gt")) {
                                serviceOperatorSymbol = "lt";
                            }
                            else if (serviceOperatorSymbol.equals("lt")) {
                                serviceOperatorSymbol = "gt";
                            }
                        }
                    }

                    // formedColumnName is the qualifier of a right column from a table other than
                    // alias, for example Orders from Orders.CustomerId. It is later mapped to a
                    // navigation target and decides whether the any/all form is used.
                    if (compExp.leftFunction == null) {
                        if (rightName.indexOf('.') > 0 && rightName.startsWith(alias + ".") == false) {
                            formedColumnName = rightName.substring(0, rightName.lastIndexOf('.'));
                        }
                    }
                }
            }

            List rows = context.columns;
            String mappedOrTargetEntity = "";
            // With joins, a qualified left column is split. Its alias supplies the navigation
            // target used as a path prefix, and also selects that table's metadata rows.
            if (hasJoins && columnName.indexOf(".") > 0) {
                ColumnRef qualifiedColumn = resolveQualifiedName(columnName);
                columnName = qualifiedColumn.column;

                if (hasJoins && navs.containsKey(qualifiedColumn.alias)) {
                    mappedOrTargetEntity = ((JoinEntry)navs.get(qualifiedColumn.alias)).target;
                }

                rows = context.tableColumns.get(qualifiedColumn.alias.toLowerCase());
            }

            String rightValueStr = "";
            String leftValueStr = "";
            // Function sides are rendered to text first, and they decide the output form when the
            // column has no metadata type.
            if (compExp.leftFunction != null) {
                leftValueStr = appendFunction(new StringBuilder(), compExp.leftFunction, context, parameters, navs);
            }
            if (compExp.rightFunction != null) {
                rightValueStr = appendFunction(new StringBuilder(), compExp.rightFunction, context, parameters, navs);
            }

            // Each array starts with one empty entry, so the lookups below always have arrays to
            // scan even when no row fills them.
            String[] tables = {""};
            String[] naviscollection = {""};
            String[] targets = {""};

            String columnType = "";
            String columnName2 = "";
            String enumTypeName = "";
            String primitiveType = "";
            boolean isCollection = false;

            Iterator<DataRow> rit = rows.iterator();
            boolean firstRow = true;
            while (rit.hasNext()) {
                DataRow row = rit.next();
                // Navigation lists are read only from the first row, and only when that row is not
                // the matching column. A match on the first row leaves them at their defaults.
                if (row.get("ColumnName") == null || !NameMatcher.matches(row.get("ColumnName"), columnName)) {

                    if (firstRow) {
                        tables = StringUtils.split(row.get("navtables"), ",");
                        targets = StringUtils.split(row.get("navtargets"), ",");
                        naviscollection = StringUtils.split(row.get("naviscollection"), ",");
                    }

                    firstRow = false;
                    continue;
                }
                primitiveType = row.get("other:DataSourceDataType");
                if (StringUtils.isNullOrEmpty(row.get("other:iscollection")) == false) {
                    isCollection = StringUtils.parseBoolean(row.get("other:iscollection"), false);
                }
                // A row with enum values takes the text before .Edm. in its DataSourceDataType as
                // the enum type name; for example, NS.Color.Edm.Int32 gives NS.Color, which
                // formatLiteral uses as the literal prefix.
                if (StringUtils.isNullOrEmpty(row.get("values")) == false) {
                    enumTypeName = primitiveType.substring(0, primitiveType.indexOf(".Edm."));
                }
                if (StringUtils.isNullOrEmpty(primitiveType)) {
                    columnType = row.get("systemdatatype");

                    if (StringUtils.isNullOrEmpty(columnType)) {
                        columnType = row.get("datatype");
                    }
                    primitiveType = ODataPayloadBuilder.toEdmType(columnType);
                }
                columnType = primitiveType.toLowerCase();
                columnName2 = row.get("other:int_ColumnName");
                if (StringUtils.isNullOrEmpty(columnName2)) {
                    columnName2 = row.get("columnname");
                }
                break;
            }

            boolean isNavCollection = false;
            // For a non-collection column compared with another table's column, that table is
            // looked up in navtables. A hit replaces it with the navigation target and reads
            // whether the navigation is a collection.
            if (!isCollection && !StringUtils.isNullOrEmpty(formedColumnName)) {
                for (int i=0; i < tables.length; i++) {
                    if ((tables[i]).equals(formedColumnName)) {
                        formedColumnName = targets[i];
                        isNavCollection = StringUtils.parseBoolean(naviscollection[i], false);
                        break;
                    }
                }
            }
            // Columns whose service name carries this prefix produce no filter text, and the
            // comparison is dropped just like an unknown column.
            if (columnName2.startsWith("RSSBus")) {
                return hasSomething;
            }

            // Gives the literal text, the parameter value or the resolved column path of the
            // operand side; it is formatted by type only in the branches below.
            String value = valueToString(operand, parameters, context, navs);

            // With no metadata type, the comparison survives only if at least one side is a
            // function call; otherwise it is dropped, which the logical-node handling tolerates.
            if (columnType.equals("") || columnType.equals("aggregate")) {
                if (leftValueStr.equals("") && rightValueStr.equals("")) {
                    return hasSomething;
                }
                else {
                    // LIKE against a function result falls back to plain equality.
                    if (serviceOperatorSymbol.equals("LIKE")) {
                        serviceOperatorSymbol = "eq";
                    }
                    if (StringUtils.isNullOrEmpty(serviceOperatorSymbol) == false) {
                        sb.append("(");
                    }
                    // With a function on both sides, the two texts are joined by the operator
                    // without any literal formatting.
                    if (leftValueStr.equals("") == false && rightValueStr.equals("") == false) {
                        sb.append(leftValueStr + " " + serviceOperatorSymbol + " " + rightValueStr);
                    }
                    else {
                        if (leftValueStr.equals("") == false) {
                            String funcCall = compExp.leftFunction.name.toLowerCase();
                            // The literal takes the function's result type. For example,
                            // length(Name) eq 5 formats 5 as edm.int, which stays 5, while
                            // tolower(Name) eq x quotes x as a string.
                            String funcType = inferFunctionType(compExp.leftFunction, context, navs);

                            // Column operands that are not parameters are already service paths,
                            // so they stay unformatted.
                            if (rightOperandType.equals(ValueType.Identifier) == false || operand.isParameter()) {
                                value = formatLiteral(value, funcType, "");
                            }

                            if (funcCall.equals("isof"))
                                funcCall = "IsOf";

                            sb.append(leftValueStr);

                            if (!StringUtils.isNullOrEmpty(serviceOperatorSymbol))
                                sb.append(" " + serviceOperatorSymbol + " " + value);
                        }
                        else {
                            String funcCall = compExp.rightFunction.name.toLowerCase();
                            String funcType = inferFunctionType(compExp.rightFunction, context, navs);

                            if (rightOperandType.equals(ValueType.Identifier) == false || operand.isParameter()) {
                                value = formatLiteral(value, funcType, "");
                            }

                            if (funcCall.equals("isof"))
                                funcCall = "IsOf";

                            sb.append(rightValueStr);
                            if (!StringUtils.isNullOrEmpty(serviceOperatorSymbol))
                                sb.append(" " + serviceOperatorSymbol + " " + value);
                        }
                    }
                    if (StringUtils.isNullOrEmpty(serviceOperatorSymbol) == false) {
                        sb.append(")");
                    }
                    hasSomething = true;
                }
            }
            else {
                // Complex properties are addressed as Parent/Child in OData paths
                String columnPath = columnName2;
                // For a dotted name, the type is cut to start at edm.; for example,
                // ns.address.edm.string becomes edm.string.
                if (columnName2.contains(".")) {
                    columnPath = columnName2.substring(0, columnName2.indexOf(".")) + "/" + columnName2.substring(columnName2.indexOf(".") + 1, columnName2.length());
                    columnType = columnType.substring(columnType.indexOf("edm."), columnType.length());
                }
                // Columns of a joined table are addressed through their navigation, for example
                // Orders/Total.
                if (!StringUtils.isNullOrEmpty(mappedOrTargetEntity)) {
                    columnPath = mappedOrTargetEntity + "/" + columnPath;
                }

                // Collection-valued columns use a lambda over their elements: all for ordinary
                // operators, and any for LIKE. For LIKE, a leading % of the formatted value is
                // removed, or else a trailing one, and the test becomes equality on an element.
                if (isCollection) {
                    if ((rightOperandType.equals(ValueType.Identifier) == false) || operand.isParameter()) {
                        value = formatLiteral(value, columnType, enumTypeName);
                    }

                    String quantorFunc = "all";
                    if (serviceOperatorSymbol.toUpperCase().equals("LIKE")) {
                        serviceOperatorSymbol = "eq";
                        if (value.startsWith("%")) {
                            value = value.substring(1);
                        }
                        else if (value.endsWith("%")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        quantorFunc = "any";
                    }

                    sb.append("(");
                    sb.append(columnPath + "/" + quantorFunc + "(x: x");
                    sb.append(" " + serviceOperatorSymbol + " ");

                    if (isNull) {
                        sb.append("null");
                    }
                    else if (isLike == false) {
                        sb.append(value);
                    }
                    else {
                        sb.append(value);
                    }
                    sb.append("))");
                }
                else if (isNavCollection) {
                    String quantorFunc = "all";

                    if (serviceOperatorSymbol.toUpperCase().equals("LIKE")) {
                        serviceOperatorSymbol = "eq";
                        quantorFunc = "any";
                    }

                    sb.append(formedColumnName + "/" + quantorFunc + "(" + formedColumnName + ": ");
                    sb.append(columnPath);
                    sb.append(" " + serviceOperatorSymbol + " ");

                    if (isNull) {
                        sb.append("null");
                    }
                    else if (isLike == false) {
                        sb.append(value);
                    }
                    else {
                        sb.append(value);
                    }
                    sb.append(")");
                }
                else if (isLike) {
                    if (serviceOperatorSymbol.toUpperCase().equals("LIKE")) {
                        if ((value.startsWith("%")) && (value.substring(1).endsWith("%"))) {
                            String valueWithoutPercent = escapeLiteral(value.substring(1, value.length() - 1));
                            if (odataVersion > 3) {
                                sb.append("(contains(" + columnPath + ",'" + valueWithoutPercent + "') eq true)");
                            }
                            else {
                                sb.append("(substringof('" + valueWithoutPercent + "', " + columnPath + ") eq true)");
                            }
                        }
                        else if (value.endsWith("%")) {
                            String noPercentValue = escapeLiteral(value.substring(0, value.length() - 1));

                            sb.append("(startswith(" + columnPath + ", '" + noPercentValue + "') eq true)");
                        }
                        else if (value.startsWith("%")) {
                            String noPercentValue = escapeLiteral(value.substring(1));

                            sb.append("(endswith(" + columnPath + ", '" + noPercentValue + "') eq true)");
                        }
                        else {
                            sb.append("(" + columnPath + " eq '" + escapeLiteral(value) + "')");
                        }
                    }
                }
                else {
                    // Literals and parameters are formatted for the column's type, while column
                    // operands stay as service paths.
                    if ((rightOperandType.equals(ValueType.Identifier) == false) || operand.isParameter()) {
                        value = formatLiteral(value, columnType, enumTypeName);
                    }

                    if (needsParentheses(columnType)) {
                        sb.append("(" );
                    }
                    sb.append(columnPath);
                    sb.append(" " + serviceOperatorSymbol + " ");

                    if (isNull) {
                        sb.append("null");
                    }
                    else if (isLike == false) {
                        sb.append(value);
                    }
                    else {
                        sb.append(value);
                    }
                    if (needsParentheses(columnType)) {
                        sb.append(")");
                    }
                }
                hasSomething = true;
            }
        }

        return hasSomething;
    }


    /**
     * Hook for subclasses. Returning true wraps every plain comparison in parentheses.
     */
    protected boolean needsParentheses(String type) {
        return true;
    }

    /**
     * Returns the metadata rows for a column reference: the main table's rows or, with joins and a
     * qualified name, the rows of the table its alias resolves to, looked up lower-cased. The
     * result is null when that table has no entry.
     */
    private List<DataRow> getColumnsFor(QueryModel context, String columnName) throws ODataException {
        List rows = context.columns;
        if (context.columns != null) {
            rows = context.columns;
        }

        if (hasJoins && columnName.indexOf(".") > 0) {
            ColumnRef qualifiedColumn = resolveQualifiedName(columnName);
            rows = context.tableColumns.get(qualifiedColumn.alias.toLowerCase());
        }

        return rows;
    }

    /**
     * Parameters take precedence, and identifiers become service paths through resolveColumn.
     * Literals pass through raw, the null type becomes the text null, and any other type yields an
     * empty string.
     */
    private String valueToString(Operand operand, List<ParameterValue> parameters, QueryModel context, java.util.Hashtable navs) throws ODataException {
        String value = "";
        if (operand.isParameter()) {
            value = lookupParameter(operand, parameters);
        }
        else if (operand.type == ValueType.Identifier) {
            value = resolveColumn(operand.value, getColumnsFor(context, operand.value), navs);
        }
        else if (operand.type == ValueType.Str || operand.type == ValueType.Bool || operand.type == ValueType.Number || operand.type == ValueType.UnquotedStr) {
            value = operand.value;
        }
        else if (operand.type == ValueType.Null) {
            value = "null";
        }

        return value;
    }

    /**
     * Renders a function call as its lower-cased name with its arguments. Nested functions are
     * rendered recursively, and columns become service paths. Literals and parameter values are
     * formatted by the expected argument type. Fewer arguments than declared types are allowed,
     * but more throw. For example, SUBSTRING(Name, 1, 2) gives substring(Name, 1, 2), because
     * edm.int literals are left unchanged.
     */
    private String appendFunction(StringBuilder sb, FunctionExpression fe, QueryModel context, List<ParameterValue> parameters, java.util.Hashtable navs) throws ODataException {
        validateFunctionName(fe.name);
        String funcName = fe.name;
        String[] types = getFunctionArgTypes(fe);

        if (fe.arguments.size() > types.length) {
            throw LocalizedMessages.createException("SQL Exception", "The function {0} has too many inputs. " + "Input a maximum of {1} inputs.", new Object[] { fe.name, Integer.valueOf(types.length)});
        }

        sb.append(funcName.toLowerCase() + "(");
        for (int i=0; i < fe.arguments.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }

            if (fe.arguments.elementAt(i) instanceof FunctionExpression) {
                sb.append(appendFunction(new StringBuilder(), (FunctionExpression)fe.arguments.elementAt(i), context, parameters, navs));
            }
            else if (fe.arguments.elementAt(i) instanceof ColumnExpression) {
                sb.append(resolveColumn(((ColumnExpression)fe.arguments.elementAt(i)).name, getColumnsFor(context, ((ColumnExpression)fe.arguments.elementAt(i)).name), navs));
            }
            else if (fe.arguments.elementAt(i) instanceof Operand) {
                Operand operand = (Operand)fe.arguments.elementAt(i);
                String value = "";

                if (operand.isParameter()) {
                    value = lookupParameter(operand, parameters);
                }
                else {
                    value = operand.value;
                }
                sb.append(formatLiteral(value, types[i], ""));
            }
        }

        sb.append(")");
        return sb.toString();
    }

    /**
     * Case-insensitive allow-list of OData function names. Any other name throws an error that
     * shows the lower-cased name.
     */
    private static void validateFunctionName(String functionName) throws ODataException {
        String functionNameLower = functionName.toLowerCase();

        if ((functionNameLower.equals("substring")) || (functionNameLower.equals("endswith")) || (functionNameLower.equals("startswith")) || (functionNameLower.equals("isof")) || (functionNameLower.equals("length")) || (functionNameLower.equals("indexof")) || (functionNameLower.equals("day")) || (functionNameLower.equals("hour")) || (functionNameLower.equals("minute")) || (functionNameLower.equals("month")) || (functionNameLower.equals("second")) || (functionNameLower.equals("year")) || (functionNameLower.equals("replace")) || (functionNameLower.equals("substringof")) || (functionNameLower.equals("tolower")) || (functionNameLower.equals("toupper")) || (functionNameLower.equals("trim")) || (functionNameLower.equals("concat")) || (functionNameLower.equals("round")) || (functionNameLower.equals("floor")) || (functionNameLower.equals("ceiling")) || (functionNameLower.equals("fractionalseconds")) || (functionNameLower.equals("totaloffsetminutes")) || (functionNameLower.equals("date")) || (functionNameLower.equals("now")) || (functionNameLower.equals("mindatetime")) || (functionNameLower.equals("maxdatetime")) || (functionNameLower.equals("cast")) || (functionNameLower.equals("geo.distance")) || (functionNameLower.equals("geo.length")) || (functionNameLower.equals("geo.intersects")) || (functionNameLower.equals("totalseconds")) || (functionNameLower.equals("time")) || (functionNameLower.equals("contains"))) {
            return;
        }

        throw LocalizedMessages.createException("SQL Exception", "The function {0} is not a recognized OData function.", new Object[] { functionNameLower});
    }

    /**
     * Maps a column reference to its service path. With joins, a qualified name is split, and the
     * navigation target for its alias becomes a prefix. The first matching metadata row gives the
     * service name, with its first dot turned into /. An unmatched name is returned as given,
     * without its qualifier. For example, a qualifier with target Orders and service name
     * Amount.Value gives Orders/Amount/Value.
     */
    private String resolveColumn(String name, List<DataRow> rows, java.util.Hashtable navs) throws ODataException {
        String columnName = name;
        String targetEntity = "";
        if (hasJoins && name.indexOf(".") > 0) {
            ColumnRef qualifiedColumn = resolveQualifiedName(name);
            columnName = qualifiedColumn.column;
            if (hasJoins && navs.containsKey(qualifiedColumn.alias)) {
                targetEntity = ((JoinEntry)navs.get(qualifiedColumn.alias)).target;
            }
        }
        Iterator<DataRow> rit = rows.iterator();
        while (rit.hasNext()) {
            DataRow row = rit.next();
            if ((row.get("ColumnName") != null) && (NameMatcher.matches(row.get("ColumnName"), columnName))) {
                columnName = row.get("other:int_ColumnName");
                if (StringUtils.isNullOrEmpty(columnName)) {
                    columnName = row.get("columnname");
                }

                if (columnName.contains(".")) {
                    columnName = (columnName.substring(0, columnName.indexOf(".")) + "/" + columnName.substring(columnName.indexOf(".") + 1, columnName.length()));
                }
                break;
            }
        }

        if (StringUtils.isNullOrEmpty(targetEntity) == false) {
            columnName = targetEntity + "/" + columnName;
        }

        return columnName;
    }

    /**
     * Finds the parameter whose name is the operand's value. A missing list, a missing parameter
     * or a null value gives an empty string; any other value is converted by string concatenation.
     */
    private static String lookupParameter(Operand operand, List<ParameterValue> parameters) throws ODataException {
        String value = "";
        if (operand.isParameter()) {
            if (parameters != null) {
                ParameterValue parameterValue = ParameterLookup.find(parameters, operand.value);
                if ((parameterValue != null) && (parameterValue.value != null)) {
                    value = "" + parameterValue.value;
                }
            }
        }
        return value;
    }

    /**
     * Maps the name to its service path first, then matches that path against ColumnName in rows.
     * The result is the lower-cased Edm type, or an empty string when no row matches.
     */
    private String getColumnType(String columnName, List<DataRow> rows, java.util.Hashtable navs) throws ODataException {
        columnName = resolveColumn(columnName, rows, navs);
        String columnType = "";
        Iterator<DataRow> rit = rows.iterator();
        while (rit.hasNext()) {
            DataRow row = rit.next();
            if ((row.get("ColumnName") != null) && (NameMatcher.matches(row.get("ColumnName"), columnName))) {
                columnType = row.get("other:DataSourceDataType");
                if (StringUtils.isNullOrEmpty(columnType)) {
                    columnType = row.get("systemdatatype");

                    if (StringUtils.isNullOrEmpty(columnType)) {
                        columnType = row.get("datatype");
                    }
                    columnType = ODataPayloadBuilder.toEdmType(columnType);
                }
                columnType = columnType.toLowerCase();

                break;
            }
        }
        return columnType;
    }

    /**
     * Gives the declared argument types of a function. appendFunction uses their count as the
     * argument limit and the types to format literals. For example, now, mindatetime and
     * maxdatetime get an empty array, so passing any argument to them throws.
     */
    private String[] getFunctionArgTypes(FunctionExpression fe) throws ODataException {
        String functionName = fe.name.toLowerCase();
        String[] types = new String[0];
        if ((functionName.equals("now")) || (functionName.equals("maxdatetime")) || (functionName.equals("mindatetime")))
        {
            types = new String[0];
        } else if ((functionName.equals("length")) || (functionName.equals("tolower")) || (functionName.equals("toupper")) || (functionName.equals("trim")))
        {
            types = new String[] { "edm.string" };
        } else if ((functionName.equals("substringof")) || (functionName.equals("startswith")) || (functionName.equals("indexof")) || (functionName.equals("endswith")) || (functionName.equals("contains")) || (functionName.equals("concat")))
        {
            types = new String[] { "edm.string", "edm.string" };
        } else if (functionName.equals("replace"))
        {
            types = new String[] { "edm.string", "edm.string", "edm.string" };
        } else if (functionName.equals("substring"))
        {
            types = new String[] { "edm.string", "edm.int", "edm.int" };
        } else if ((functionName.equals("day")) || (functionName.equals("hour")) || (functionName.equals("minute")) || (functionName.equals("month")) || (functionName.equals("second")) || (functionName.equals("year")) || (functionName.equals("fractionalseconds")) || (functionName.equals("totaloffsetminutes")) || (functionName.equals("date")) || (functionName.equals("time")))
        {
            // Date-part functions expect datetimeoffset literals in version 4 and datetime
            // literals in version 3, which selects the literal format.
            if (odataVersion >= 4.0D)
                types = new String[] { "edm.datetimeoffset" };
            else {
                types = new String[] { "edm.datetime" };
            }
        }
        else if ((functionName.equals("round")) || (functionName.equals("floor")) || (functionName.equals("ceiling")))
        {
            types = new String[] { "edm.double" };
        } else if ((functionName.equals("isof")) || (functionName.equals("cast")))
        {
            // Two entries, so isof and cast accept up to two arguments here.
            types = new String[] { "expression", "type" };
        } else if (functionName.equals("totalseconds"))
        {
            types = new String[] { "edm.duration" };
        } else if ((functionName.equals("geo.distance")) || (functionName.equals("geo.intersects")))
        {
            types = new String[] { "edm.geometrypoint", "edm.geometrypoint" };
        } else if (functionName.equals("geo.length"))
        {
            types = new String[] { "edm.geometrylinestring" };
        }

        return types;
    }

    /**
     * Gives the result type of a function, used to format the literal it is compared with. Names
     * not listed, such as cast, default to edm.string. round, floor and ceiling take the type of a
     * column first argument, but keep it only when it is edm.double or edm.decimal, and otherwise
     * use edm.double.
     */
    private String inferFunctionType(FunctionExpression fe, QueryModel context, java.util.Hashtable navs) throws ODataException
    {
        String functionName = fe.name.toLowerCase();
        String type = "edm.string";

        if ((functionName.equals("substringof")) || (functionName.equals("endswith")) || (functionName.equals("startswith")) || (functionName.equals("isof")) || (functionName.equals("contains")) || (functionName.equals("geo.intersects")))
        {
            type = "edm.boolean";
        } else if ((functionName.equals("length")) || (functionName.equals("indexof")) || (functionName.equals("day")) || (functionName.equals("hour")) || (functionName.equals("minute")) || (functionName.equals("month")) || (functionName.equals("second")) || (functionName.equals("year")) || (functionName.equals("totaloffsetminutes")))
        {
            type = "edm.int";
        } else if ((functionName.equals("replace")) || (functionName.equals("substring")) || (functionName.equals("tolower")) || (functionName.equals("toupper")) || (functionName.equals("trim")) || (functionName.equals("concat")))
        {
            type = "edm.string";
        } else if ((functionName.equals("totalseconds")) || (functionName.equals("fractionalseconds")))
        {
            type = "edm.decimal";
        } else if ((functionName.equals("geo.distance")) || (functionName.equals("geo.length")))
        {
            type = "edm.double";
        } else if (functionName.equals("date"))
        {
            type = "edm.date";
        } else if ((functionName.equals("now")) || (functionName.equals("maxdatetime")) || (functionName.equals("mindatetime")))
        {
            type = "edm.datetimeoffset";
        } else if (functionName.equals("time"))
        {
            type = "edm.timeofday";
        } else if ((functionName.equals("round")) || (functionName.equals("floor")) || (functionName.equals("ceiling")))
        {
            if ((fe.arguments.size() > 0) && ((fe.arguments.elementAt(0) instanceof ColumnExpression)))
            {
                type = getColumnType(((ColumnExpression)fe.arguments.elementAt(0)).name, getColumnsFor(context, ((ColumnExpression)fe.arguments.elementAt(0)).name), navs);
            }

            if (!type.equals("edm.double") && !type.equals("edm.decimal"))
            {
                type = "edm.double";
            }
        }

        return type;
    }


    /**
     * Hook for subclasses: the date-time pattern used for version 3 datetime literals.
     */
    protected String getDateFormat() {
        return ODataPayloadBuilder.dateTimeFormat;
    }

    /**
     * Doubles single quotes, as OData string literals require; for example, O'Brien becomes
     * O''Brien.
     */
    private static String escapeLiteral(String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Wraps a raw value in OData literal syntax for its type, and a non-empty enum type name takes
     * precedence, for example NS.Color'Red'. In version 4, date, datetimeoffset and timeofday
     * values are parsed and rewritten without quotes. Duration and binary values get typed quotes,
     * strings get plain quotes, and other types are unchanged. In version 3, temporal, guid and
     * binary values get typed quotes, and int64, decimal, single/float and double get the suffixes
     * l, m, f and d, so 42 becomes 42l.
     */
    private String formatLiteral(String value, String dataType, String oDataType) throws ODataException
    {
        if (!StringUtils.isNullOrEmpty(oDataType)) {
            value = oDataType + "'" + escapeLiteral(value) + "'";
        }
        else if (odataVersion >= 4.0D) {
            // The nested negations act as a switch on dataType. Empty temporal values are left
            // empty rather than parsed.
            if (!dataType.equals("edm.date"))
            {
                if (!dataType.equals("edm.datetimeoffset"))
                {
                    if (!dataType.equals("edm.timeofday"))
                    {
                        if (!dataType.equals("edm.binary"))
                        {
                            if (dataType.equals("edm.duration"))
                                value = "duration'" + escapeLiteral(value) + "'";
                            else if (dataType.equals("edm.string"))
                                value = "'" + escapeLiteral(value) + "'";
                        }
                        else value = "binary'" + escapeLiteral(value) + "'";
                    }
                    else
                    {
                        if (!StringUtils.isNullOrEmpty(value)) {
                            value = valueFormatter.parse(value).format(ODataPayloadBuilder.timeFormat);
                        }
                    }
                }
                else {
                    if (!StringUtils.isNullOrEmpty(value)) {
                        value = valueFormatter.parse(value).format(ODataPayloadBuilder.dateTimeFormat);
                    }
                }
            }
            else if (!StringUtils.isNullOrEmpty(value))
                value = valueFormatter.parse(value).format(ODataPayloadBuilder.dateFormat);
        }
        else
        {
            if (dataType.equals("edm.datetime"))
            {
                if (!StringUtils.isNullOrEmpty(value)) {
                    value = "datetime'" + valueFormatter.parse(value).format(getDateFormat()) + "'";
                }
            }
            else if (dataType.equals("edm.datetimeoffset"))
            {
                if (!StringUtils.isNullOrEmpty(value)) {
                    value = "datetimeoffset'" + valueFormatter.parse(value).format(ODataPayloadBuilder.dateTimeFormat) + "'";
                }
            }
            else if (dataType.equals("edm.time"))
            {
                if (!StringUtils.isNullOrEmpty(value)) {
                    value = "time'" + valueFormatter.parse(value).format(ODataPayloadBuilder.timeFormat) + "'";
                }
            }
            else if (dataType.equals("edm.guid"))
                value = "guid'" + escapeLiteral(value) + "'";
            else if (dataType.equals("edm.int64"))
                value = value + "l";
            else if (dataType.equals("edm.decimal"))
                value = value + "m";
            else if ((dataType.equals("edm.single")) || (dataType.equals("edm.float")))
                value = value + "f";
            else if (dataType.equals("edm.double"))
                value = value + "d";
            else if (dataType.equals("edm.binary"))
                value = "binary'" + escapeLiteral(value) + "'";
            else if (dataType.equals("edm.string"))
                value = "'" + escapeLiteral(value) + "'";

        }

        return value;
    }

    // Attaches an equality condition between two known tables to the matching join clauses.
    private static boolean bindJoinEquality(ComparisonExpression expression, java.util.Hashtable<String, List<DataRow>> entityColumns, java.util.Hashtable<String, String> aliases, ArrayList<JoinClause> joins) throws ODataException
    {
        boolean found = false;

        // Only = with a non-parameter right side qualifies. Both sides must have a qualifier, and
        // both qualifiers must resolve to tables in entityColumns. Every join clause on either
        // table then receives this comparison as its condition, replacing any condition set
        // earlier.
        if (expression.operator.toUpperCase().equals("=") && (!expression.right.isParameter()))
        {
            String alias2 = expression.right.value;

            int indexOfDot = alias2.indexOf(".");
            int lastIndexOfDot = alias2.lastIndexOf(".");
            if ((indexOfDot != -1) && (lastIndexOfDot != -1))
            {
                // The right name is cut to its last two dot-separated parts, for example a.b.c.d
                // becomes b.c.d and then c.d.
                while (indexOfDot != lastIndexOfDot)
                {
                    alias2 = alias2.substring(indexOfDot + 1);
                    indexOfDot = alias2.indexOf(".");
                    lastIndexOfDot = alias2.lastIndexOf(".");
                }

            }

            String alias1 = expression.left.value;
            indexOfDot = alias1.indexOf(".");
            int delta = alias2.indexOf(".");
            if ((indexOfDot <= 0) || (delta <= 0)) {
                return found;
            }

            String rawAlias1 = indexOfDot < 0 ? "" : alias1.substring(0, indexOfDot);
            String rawAlias2 = delta < 0 ? "" : alias2.substring(0, delta);

            String columnName1 = alias1.substring(indexOfDot + 1);
            String columnName2 = alias2.substring(delta + 1);

            String entityName1 = resolveAlias(rawAlias1, aliases);
            String entityName2 = resolveAlias(rawAlias2, aliases);

            // Tables are looked up lower-cased in entityColumns, but compared case-sensitively
            // with each join clause's table below.
            List indices1 = (List)entityColumns.get(entityName1.toLowerCase());
            List indices2 = (List)entityColumns.get(entityName2.toLowerCase());
            if ((indices1 != null) && (indices2 != null))
            {
                Iterator<JoinClause> it = joins.iterator();
                while (it.hasNext())
                {
                    JoinClause jc = it.next();
                    if ((entityName1.equals(jc.table)) || (entityName2.equals(jc.table)))
                    {
                        jc.condition = expression;

                        found = true;
                    }
                }

            }

        }

        return  found;
    }

    /**
     * Rebuilds the filter without the equalities that bindJoinEquality attached to joins. Only AND
     * nodes are walked, so an OR subtree is copied whole and any join equality inside it stays in
     * the filter. Returns null when nothing remains, for example for WHERE a.id = b.aid alone.
     */
    private FilterExpression pruneJoins(FilterExpression expression, java.util.Hashtable<String, List<DataRow>> entityColumns, ArrayList<JoinClause> joins) throws ODataException
    {
        if (expression == null) {
            return null;
        }
        if ((expression instanceof LogicalExpression)) {
            LogicalExpression le = (LogicalExpression)expression;

            if (le.operator == LogicalOperator.And)
            {
                FilterExpression left = pruneJoins(le.left, entityColumns, joins);
                FilterExpression right = pruneJoins(le.right, entityColumns, joins);

                if (left == null) {
                    return right;
                }

                if (right == null) {
                    return left;
                }

                return new LogicalExpression(LogicalOperator.And, left, right);
            }

            return expression.copy();
        }

        ComparisonExpression ce = (ComparisonExpression)expression;

        if (bindJoinEquality(ce, entityColumns, aliases, joins))
        {
            return null;
        }

        return ce.copy();
    }

    // Removes conditions on pseudo columns from the filter and remembers their values.
    private FilterExpression stripIgnoredOptions(FilterExpression expression) throws ODataException
    {
        if (expression == null) {
            return null;
        }
        // Only AND nodes are walked, as in pruneJoins, so a pseudo-column condition under OR stays
        // in the filter.
        if (expression instanceof LogicalExpression) {
            LogicalExpression le = (LogicalExpression)expression;

            if (le.operator == LogicalOperator.And)
            {
                FilterExpression left = stripIgnoredOptions(le.left);
                FilterExpression right = stripIgnoredOptions(le.right);

                if (left == null) {
                    return right;
                }

                if (right == null) {
                    return left;
                }

                return new LogicalExpression(LogicalOperator.And, left, right);
            }

            return expression.copy();
        }

        ComparisonExpression ce = (ComparisonExpression)expression;

        // The left operand's raw text is matched case-insensitively, so a qualified name such as
        // T.Filter does not match. A later condition on the same pseudo column overwrites the
        // stored value.
        String columnName = ce.left.value;

        for (int i=0; i < ignoredOptions.length; i++)
        {
            if (columnName.equalsIgnoreCase(ignoredOptions[i]))
            {
                ignoredValues.put(columnName, ce.right.value);
                return null;
            }
        }

        return ce.copy();
    }

    /**
     * Splits a column reference into its table, resolved from alias to key, and its column. Only
     * alias and column are filled in the result.
     */
    protected ColumnRef resolveQualifiedName(String name) throws ODataException
    {
        return splitQualifiedName(name, false);
    }

    private ColumnRef splitQualifiedName(String name, boolean raw) throws ODataException
    {
        String[] profile = splitName(name);

        String alias = resolveAlias(profile[0], aliases);

        ColumnRef result = new ColumnRef();

        result.alias = alias;
        result.column = profile[1];

        return result;
    }

    /**
     * Reverse lookup in the alias map: it returns the key whose alias equals name, ignoring case.
     * A name with no alias entry, such as a table name, comes back unchanged.
     */
    private static String resolveAlias(String name, java.util.Hashtable<String, String> aliases) throws ODataException
    {
        String alias = name;
        Enumeration<String> keys = aliases.keys();
        while (keys.hasMoreElements())
        {
            String key = keys.nextElement();
            if (aliases.get(key).equalsIgnoreCase(name))
            {
                return key;
            }
        }

        return alias;
    }

    /**
     * For every table in entityColumns, reads navtables, navtargets and naviscollection from the
     * table's first metadata row, and stores a map from navigation name to JoinEntry under that
     * table's key. The map is empty when the table has no rows or the name and target lists differ
     * in length. For example, Order,Customer with Orders,Customer and true,false gives one
     * collection and one single navigation.
     */
    private void buildNavigations(QueryModel context, Hashtable<String, List<DataRow>> entityColumns) throws ODataException
    {
        Enumeration<String> keys = entityColumns.keys();
        while (keys.hasMoreElements())
        {
            String entityName = keys.nextElement();
            List<DataRow> columns = (List)context.tableColumns.get(entityName);
            String[] tables = new String[0];
            String[] targets = new String[0];
            String[] naviscollection = new String[0];

            Iterator<DataRow> cit = columns.iterator();
            if (cit.hasNext())
            {
                DataRow column = cit.next();
                if (!StringUtils.isNullOrEmpty(column.get("navtables")))
                {
                    tables = StringUtils.split(column.get("navtables"), ",");
                }
                if (!StringUtils.isNullOrEmpty(column.get("navtargets")))
                {
                    targets = StringUtils.split(column.get("navtargets"), ",");
                }
                if (!StringUtils.isNullOrEmpty(column.get("naviscollection")))
                {
                    naviscollection = StringUtils.split(column.get("naviscollection"), ",");
                }
            }
            Hashtable<String, JoinEntry> joins = new Hashtable<String, JoinEntry>();
            if (tables.length == targets.length)
            {
                for (int i=0; i < tables.length; i++)
                {
                    JoinEntry joinEntry = new JoinEntry();
                    joinEntry.name = tables[i];
                    joinEntry.target = targets[i];
                    // A naviscollection list shorter than the others leaves the default true for
                    // the remaining entries.
                    if (naviscollection.length > i) {
                        joinEntry.isCollection = StringUtils.parseBoolean(naviscollection[i], true);
                    }
                    joins.put(joinEntry.name, joinEntry);
                }
            }
            navigations.put(entityName, joins);
        }
    }

    /**
     * Splits on dots and returns the last two parts, qualifier then column, so Schema.Orders.Total
     * gives Orders and Total. With joins, a name with fewer than two parts is rejected with an
     * error showing the expected form. A null name gives an empty array.
     */
    private String[] splitName(String name) throws ODataException
    {
        String columnName = "";
        String aliasTable = "";
        String[] profile = new String[0];
        if (name != null)
        {
            String[] parts = StringUtils.splitQualified(name, true, ".");

            if ((parts.length < 2) && (hasJoins))
            {
                throw LocalizedMessages.createException("SQL Exception", "The format of the name '{0}' is incorrect. Column references" + " in join queries should be of the form" + " [Schema].(Table|Alias).ColumnName.", new Object[] { name });
            }

            int fill = parts.length;

            aliasTable = parts[(fill - 2)];
            columnName = parts[(fill - 1)];

            profile = new String[] { aliasTable, columnName };
        }
        return profile;
    }


    /**
     * Result of splitting a column reference. Only alias, the resolved table name, and column are
     * set by splitQualifiedName.
     */
    protected class ColumnRef
    {
        public String source;
        public String qualifier;
        public String alias;
        public String column;
        public boolean optional;
    }
}
