package ZalriVia;

import java.io.File;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * The driver's internal connection: it holds the connection properties and runs SQL for the
 * JDBC classes.
 */
public class Session implements ConnectionProps {

    /** The JDBC URL the session was opened with. */
    public String connectionUrl;

    private Hashtable<String, String> properties = new Hashtable<String, String>();
    /**
     * A session counts as connected from the start; only close() clears this.
     */
    private boolean connected = true;
    private boolean autoCommit = true;
    private ServiceContext service;
    private DefaultEntry settings;
    private Hashtable tables;
    private LogWriter log;
    /** QueryCache: by statement and parameters, {expiry time, rows, columns by table}. */
    private Hashtable<String, Object[]> queryCache = new Hashtable<String, Object[]>();
    /** The cache database (AutoCache, Offline), once opened. */
    private java.sql.Connection cacheDb;
    /** The writes made while auto-commit is off, {statement, parameters}, waiting for commit(). */
    private List<Object[]> pending = new ArrayList<Object[]>();

    /** appName names the program that opens the session, such as "JDBC Driver". */
    public Session(String appName) throws Exception {
    }

    /**
     * "Cache Location" and "cachelocation" give the same key, "cachelocation".
     */
    private static String key(String name) {
        return name.replace(" ", "").toLowerCase();
    }

    /** Sets a property; names ignore case and spaces. */
    public void setProperty(String name, String value) {
        // Null is stored as "", so a property set to null reads the same as one never set.
        properties.put(key(name), value == null ? "" : value);
        // Other also writes its pairs into the shared Config.settings, not just into this session.
        if (key(name).equals("other")) {
            for (String[] pair : otherPairs()) {
                Config.settings.setValue(pair[0], pair[1]);
            }
        }
    }

    /** The name=value pairs of Other, separated by ';' or line ends. */
    private List<String[]> otherPairs() {
        List<String[]> pairs = new ArrayList<String[]>();
        for (String pair : getProperty("Other").split("[;\r\n]")) {
            int eq = pair.indexOf('=');
            // eq > 0 skips pieces with no '=' and pieces with nothing before it, so an empty name
            // is never added.
            if (eq > 0) {
                pairs.add(new String[] {pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()});
            }
        }
        return pairs;
    }

    private boolean flag(String name) {
        return StringUtils.toBoolean(getProperty(name), false);
    }

    /** Writes to the log file (Logfile) when the level is within Verbosity. */
    private void log(int level, String text) {
        if (logWriter() != null) {
            log.write(level, text);
        }
    }

    private LogWriter logWriter() {
        // The writer is made on first use; changing Logfile, Verbosity or MaxLogFileSize after
        // that has no effect.
        if (log == null && getProperty("Logfile").length() > 0) {
            log = new LogWriter(getProperty("Logfile"), getProperty("Verbosity"), getProperty("MaxLogFileSize"));
        }
        return log;
    }

    /** Gives the context's HTTP requests the log file, when there is one. */
    private ServiceContext logged(ServiceContext ctx) {
        if (logWriter() != null) {
            ((Hashtable) ctx.getSession()).put("Log", log);
        }
        return ctx;
    }

    public String getProperty(String name) {
        String value = properties.get(key(name));
        return value == null ? "" : value;
    }

    /**
     * Refuses a property value outside what the property table lists for it: a Boolean that is
     * not one, or a value not among the property's accepted values.
     */
    public void validate() throws Exception {
        ResultSet table = ProviderPropertyTable.getConnectionProperties();
        while (table.next()) {
            String name = table.getString("NAME");
            String value = getProperty(name);
            // An unset or empty property is never refused.
            if (value.length() == 0) {
                continue;
            }
            if (table.getString("TYPE").equals("Boolean")) {
                try {
                    BooleanParser.parse(value);
                } catch (Exception e) {
                    throw new Exception("The value '" + value + "' of the " + name + " property is not a Boolean.");
                }
            }
            String accepted = table.getString("VALUES");
            // Both sides are wrapped in commas so only a whole item matches, ignoring case: with
            // "YES,NO", "no" passes but "N" does not.
            if (accepted.length() > 0 && !("," + accepted.toUpperCase() + ",").contains("," + value.toUpperCase() + ",")) {
                throw new Exception("The value '" + value + "' of the " + name + " property is not one of " + accepted + ".");
            }
        }
    }

    /** Runs a query and returns its rows. */
    public JdbcResultSet executeQuery(String sql, Object[] parameters) throws SQLException {
        log(1, "Query: " + sql + (parameters == null ? "" : " " + Arrays.deepToString(parameters)));
        // Offline sends the SQL unparsed to the cache database, so it must be SQL that database
        // accepts.
        if (flag("Offline")) {
            return fromCache(sql, parameters);
        }
        ParsedStatement st = parse(sql, true);
        try {
            // The cache key is the SQL text followed by the parameters' text.
            return select(st, parameters, sql + (parameters == null ? "" : Arrays.deepToString(parameters)));
        } catch (ODataException e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /** Runs a statement that changes data and returns the count of rows it changed. */
    public int executeUpdate(String sql, Object[] parameters) throws SQLException {
        log(1, "Update: " + sql + (parameters == null ? "" : " " + Arrays.deepToString(parameters)));
        ParsedStatement st = parse(sql, false);
        // Only a DROP TABLE IF EXISTS naming no table gives null; it counts 0 rows changed.
        if (st == null) {
            return 0;
        }
        // An empty Readonly counts as false. The check comes after parsing, so a DROP with no
        // table still returns 0 on a read-only connection.
        if (BooleanParser.parse(getProperty("Readonly").length() == 0 ? "false" : getProperty("Readonly"))) {
            throw new JdbcException("The connection is read-only: " + st.kind + " is not allowed.");
        }
        try {
            // With auto-commit off, nothing is sent yet: the count comes from selecting the
            // matched rows, and the statement is queued for commit().
            int count = write(st, parameters, autoCommit);
            if (!autoCommit) {
                pending.add(new Object[] {st, parameters});
            }
            return count;
        } catch (ODataException e) {
            throw new JdbcException(e.getMessage());
        }
    }

    /**
     * Reads the statement: a SELECT for a query, INSERT, UPDATE or DELETE otherwise. DROP TABLE
     * gives null when IF EXISTS names no table; the service cannot drop a table.
     */
    private ParsedStatement parse(String sql, boolean query) throws SQLException {
        SqlStatement st;
        try {
            st = new SqlParser(sql).parse();
        } catch (SQLException e) {
            // SQLExceptions from the parser pass through unwrapped; other errors become
            // JdbcExceptions.
            throw e;
        } catch (Exception e) {
            throw new JdbcException(e.getMessage());
        }
        if (st instanceof DropTableStatement) {
            if (((DropTableStatement) st).ifExists && columnsOf(st.tableName, false) == null) {
                return null;
            }
            // Throws "does not exist" when the table is missing; otherwise the next line refuses
            // the drop.
            columnsOf(st.tableName, true);
            throw new JdbcException("The table " + st.tableName + " cannot be dropped: the service has no way to remove a table.");
        }
        ParsedStatement ps = (ParsedStatement) st;
        // Queries must be SELECT and updates must not be.
        if (query != ps.kind.equals("SELECT")) {
            throw new JdbcException(query ? "The statement does not return rows: " + sql : "A SELECT returns rows: use executeQuery.");
        }
        return ps;
    }

    /** The service settings, made once: ServiceInitializer through a CallHandler over the connection properties. */
    private ServiceContext service() throws SQLException {
        // Built once; property changes after the first request do not reach the service settings.
        if (service == null) {
            DefaultEntry connection = new DefaultEntry();
            for (String name : properties.keySet()) {
                connection.put(name, properties.get(name));
            }
            for (String[] pair : otherPairs()) {
                // Put after the properties, so an Other pair replaces a property with the same
                // key.
                connection.put(pair[0], pair[1]);
            }
            DefaultEntry settings = new DefaultEntry();
            try {
                ServiceInitializer.initialize(new CallHandler(new ExecutionContext(connection)), settings);
            } catch (ODataException e) {
                throw new JdbcException(e.getMessage());
            }
            // ProxyAutoDetect: the JVM's proxy settings, in place of the Proxy* properties
            settings.put("FirewallAutoDetect", "" + flag("ProxyAutoDetect"));
            // With ProxyAutoDetect, the Proxy* settings are blanked so they do not override the
            // JVM's proxy settings.
            if (flag("ProxyAutoDetect")) {
                String[] proxy = {"ProxyServer", "ProxyPort", "ProxyUser", "ProxyPassword", "ProxyAuthScheme", "ProxySSLType"};
                for (int i = 0; i < proxy.length; i++) {
                    settings.put(proxy[i], "");
                }
            }
            service = logged(new ServiceContext(settings));
            // Kept so request() can copy the settings for each request.
            this.settings = settings;
        }
        return service;
    }

    /** A context of its own for one request, over the service settings. */
    private ServiceContext request() throws SQLException {
        service();
        DefaultEntry values = new DefaultEntry();
        // A copy, so one request's changes never reach the shared settings.
        values.putAll(settings);
        ServiceContext ctx = logged(new ServiceContext(values));
        if (flag("CacheMetadata")) {
            // the tables kept for the connection, so the request reads no $metadata
            ctx.tables = tables;
        }
        return ctx;
    }

    /** The column definitions of a table, from $metadata; null (or an error, if required) when there is none. */
    private Vector columnsOf(String table, boolean required) throws SQLException {
        if (tables == null) {
            // CacheMetadata: the tables' columns are read once per workbook and kept in a TableStore
            String key = getProperty("URL") + ";" + getProperty("Library") + ";" + getProperty("Folder") + ";" + getProperty("File");
            Hashtable[] stored = flag("CacheMetadata") ? MemoryTableStore.INSTANCE.get(key) : null;
            try {
                // A copy of the stored map, so the Tables filter below leaves the stored tables
                // whole.
                tables = new Hashtable(stored != null ? stored[0] : new ODataQuery().loadTables(service()));
            } catch (ODataException e) {
                throw new JdbcException(e.getMessage());
            }
            if (stored == null && flag("CacheMetadata")) {
                // Stored before the Tables filter, so other sessions with another Tables list
                // still find every table.
                MemoryTableStore.INSTANCE.put(key, new Hashtable[] {new Hashtable(tables)});
            }
            if (getProperty("Tables").length() > 0) {
                List<String> listed = new ArrayList<String>();
                for (String t : getProperty("Tables").split(",")) {
                    listed.add(t.trim().toUpperCase());
                }
                // Removing keys from the key set removes those tables from the map; Tables names
                // are compared in upper case.
                tables.keySet().retainAll(listed);
            }
        }
        // Table names are looked up in upper case, so any case in SQL matches.
        Vector columns = (Vector) tables.get(table.toUpperCase());
        if (columns == null && required) {
            throw new JdbcException(LocalizedMessages.format("The table {0} does not exist.", table));
        }
        return columns;
    }

    /** The tables of the workbook, by name. */
    public List<String> getTableNames() throws SQLException {
        // The empty name only makes sure the tables are loaded.
        columnsOf("", false);
        List<String> names = new ArrayList<String>();
        for (Object columns : tables.values()) {
            // A table's name comes from its first column, so each table must have at least one
            // column.
            names.add(((DataRow) ((Vector) columns).get(0)).get("TABLE_NAME"));
        }
        Collections.sort(names);
        return names;
    }

    /** The column definitions of a table (ColumnName, other:DataSourceDataType, ISKEY, NULLABLE...), pseudo columns included. */
    public Vector getTableColumns(String table) throws SQLException {
        return withPseudoColumns(columnsOf(table, true));
    }

    /**
     * PseudoColumns: the table's columns and, after them, the engine's pseudo columns (see
     * ODataQueryBuilder) the property lists for the table as Table=Column pairs separated by ','
     * or ';', '*' standing for any. They are strings, never requested from the service.
     */
    private Vector withPseudoColumns(Vector columns) {
        String table = ((DataRow) columns.get(0)).get("TABLE_NAME");
        Vector all = new Vector(columns);
        for (String name : ODataQueryBuilder.ignoredOptions) {
            for (String pair : getProperty("PseudoColumns").split("[;,]")) {
                String[] tc = pair.split("=", 2);
                // With "Sheet1=*", Sheet1 gets every pseudo column; with "*=X", every table gets
                // pseudo column X.
                if (tc.length == 2 && (tc[0].trim().equals("*") || tc[0].trim().equalsIgnoreCase(table))
                        && (tc[1].trim().equals("*") || tc[1].trim().equalsIgnoreCase(name))) {
                    DataRow column = new DefaultEntry();
                    column.put("ColumnName", name);
                    column.put("TABLE_NAME", table);
                    column.put("other:DataSourceDataType", "Edm.String");
                    column.put("NULLABLE", "true");
                    all.add(column);
                    // Each pseudo column is added at most once, whichever pair matched first.
                    break;
                }
            }
        }
        return all;
    }

    /** The java.sql.Types type of an OData (Edm) type. */
    static int sqlType(String edmType) {
        String t = edmType == null ? "" : edmType.toLowerCase();
        // A null or unknown Edm type maps to VARCHAR.
        return t.equals("edm.double") || t.equals("edm.single") ? Types.DOUBLE : t.equals("edm.int32") || t.equals("edm.int16") ? Types.INTEGER
                : t.equals("edm.int64") ? Types.BIGINT : t.equals("edm.decimal") ? Types.DECIMAL : t.equals("edm.boolean") ? Types.BOOLEAN
                : t.equals("edm.datetime") || t.equals("edm.datetimeoffset") ? Types.TIMESTAMP : t.equals("edm.date") ? Types.DATE
                : t.equals("edm.time") || t.equals("edm.timeofday") ? Types.TIME : t.equals("edm.binary") ? Types.VARBINARY : Types.VARCHAR;
    }

    /** Runs the builder's options through ODataQuery, page after page, and returns the rows. */
    private List<DataRow> query(ServiceContext ctx, QueryModel model) throws SQLException {
        ExcelColumnResolver builder = new ExcelColumnResolver();
        for (String option : builder.getSupportedOptions()) {
            ctx.getInput().set(option, builder.getOptionValue(option, model));
        }
        String next = null;
        do {
            // The first page asks with no next link.
            ctx.getInput().set("rows@next", next);
            int before = ctx.getRows().size();
            new ODataQuery().execute(ctx);
            // Paging stops when a page adds no rows or its last row has no next link. The rows
            // build up in the context across pages.
            next = ctx.getRows().size() > before ? ((DataRow) ctx.getRows().lastElement()).get("rows@next") : null;
        } while (next != null);
        return new ArrayList<DataRow>(ctx.getRows());
    }

    private QueryModel model(ParsedStatement st, Vector columns, Object[] parameters) {
        QueryModel model = new QueryModel();
        model.query = st.query;
        model.columns.addAll(columns);
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            // Parameters are named @p1, @p2, … in order; write() reads the number back from these
            // names.
            model.parameters.add(new ParameterValue("@p" + (i + 1), parameters[i]));
        }
        return model;
    }

    /** A SELECT; with QueryCache, a result of the same statement younger than that many seconds is reused. */
    private JdbcResultSet select(ParsedStatement st, Object[] parameters, String cacheKey) throws SQLException {
        // QueryCache is a number of seconds; 0 or an unreadable value turns the cache off.
        int seconds = StringUtils.toInt(getProperty("QueryCache"), 0);
        Object[] cached = queryCache.get(cacheKey);
        // An expired entry is not removed; it stays until the same statement replaces it.
        if (seconds > 0 && cached != null && System.currentTimeMillis() < (Long) cached[0]) {
            return JdbcFactory.createQueryResult((List<DataRow>) cached[1], (Hashtable<String, List<DataRow>>) cached[2], null, this);
        }
        Vector columns = columnsOf(st.tableName, true);
        checkColumns(st, columns);
        List<DataRow> found = query(request(), model(st, columns, parameters));
        // the result's columns: the select list, * standing for every column of the table
        Vector visible = withPseudoColumns(columns);
        List<DataRow> definitions = new ArrayList<DataRow>();
        List<String> sources = new ArrayList<String>();
        for (ColumnExpression c : st.query.select.columns) {
            // * gives the table's columns and its pseudo columns.
            if (c.name.equals("*")) {
                for (Object o : visible) {
                    DataRow column = (DataRow) o;
                    definitions.add(definition(column.get("ColumnName"), column));
                    sources.add(column.get("ColumnName"));
                }
            } else if (c.kind == ExpressionKind.Formula && c.name.equalsIgnoreCase("COUNT")) {
                DataRow count = definition(c.alias.length() > 0 ? c.alias : "COUNT", null);
                count.put("DATA_TYPE", "" + Types.INTEGER);
                definitions.add(count);
                sources.add("count");
            } else {
                DataRow column = null;
                // No break: if two columns match, the last one wins.
                for (Object o : visible) {
                    if (((DataRow) o).get("ColumnName").equalsIgnoreCase(c.name)) {
                        column = (DataRow) o;
                    }
                }
                if (column == null) {
                    throw new JdbcException("The table " + st.tableName + " has no column " + c.name + ".");
                }
                definitions.add(definition(c.alias.length() > 0 ? c.alias : column.get("ColumnName"), column));
                sources.add(column.get("ColumnName"));
            }
        }
        String count = found.isEmpty() ? null : found.get(0).get("count");
        List<DataRow> rows = new ArrayList<DataRow>();
        for (DataRow f : found) {
            DataRow row = new DefaultEntry();
            for (int i = 0; i < definitions.size(); i++) {
                // Rows are keyed by result column name, so two columns with the same name or alias
                // keep only the later value.
                row.put(definitions.get(i).get("COLUMN_NAME"), sources.get(i).equals("count") ? count : f.get(sources.get(i)));
            }
            rows.add(row);
        }
        Hashtable<String, List<DataRow>> byTable = new Hashtable<String, List<DataRow>>();
        byTable.put(st.tableName, definitions);
        if (seconds > 0) {
            // With 60 seconds, the entry expires at now + 60000 ms; the long literal keeps large
            // values from overflowing int.
            queryCache.put(cacheKey, new Object[] {System.currentTimeMillis() + seconds * 1000L, rows, byTable});
        }
        if (flag("AutoCache")) {
            // AutoCache sends a second query for the whole table after every SELECT.
            cacheTable(columns);
        }
        return JdbcFactory.createQueryResult(rows, byTable, null, this);
    }

    /** A result column's definition, named as selected, typed and keyed as the table column says. */
    private static DataRow definition(String name, DataRow column) {
        DataRow d = new DefaultEntry();
        d.put("COLUMN_NAME", name);
        if (column != null) {
            String type = column.get("other:DataSourceDataType");
            d.put("DATA_TYPE", "" + sqlType(type));
            d.put("TYPE_NAME", type);
            d.put("TABLE_NAME", column.get("TABLE_NAME"));
            d.put("ISKEY", column.get("ISKEY"));
            d.put("NULLABLE", column.get("NULLABLE"));
        }
        return d;
    }

    /**
     * Refuses a column of WHERE or ORDER BY that the table does not have (its pseudo columns and
     * the select list's aliases aside), so that no statement widens to every row. A name may be
     * qualified by the table or its alias.
     */
    private void checkColumns(ParsedStatement st, Vector columns) throws SQLException {
        SelectExpression select = st.query.select;
        List<String> names = new ArrayList<String>();
        // Without a select list, the statement is an UPDATE or DELETE, so its WHERE is checked.
        conditionColumns(select != null ? select.where : st.query.write.where, names);
        for (int i = 0; st.query.orderBy != null && i < st.query.orderBy.items.size(); i++) {
            names.add(st.query.orderBy.items.get(i).column);
        }
        List<String> known = new ArrayList<String>();
        for (Object o : withPseudoColumns(columns)) {
            known.add(((DataRow) o).get("ColumnName").toLowerCase());
        }
        for (int i = 0; select != null && i < select.columns.size(); i++) {
            known.add(select.columns.get(i).alias.toLowerCase());
        }
        for (String name : names) {
            int dot = name.lastIndexOf('.');
            // "s.Amount" is checked as table "s" and column "Amount"; an unqualified name belongs
            // to the statement's table.
            String table = dot < 0 ? st.tableName : name.substring(0, dot);
            // The qualifier must be the table name or its alias in the select.
            if (!(table.equalsIgnoreCase(st.tableName) || select != null && table.equalsIgnoreCase(select.aliases.get(select.table)))
                    || !known.contains(name.substring(dot + 1).toLowerCase())) {
                throw new JdbcException("The table " + st.tableName + " has no column " + name + ".");
            }
        }
    }

    /** The column names a condition compares. */
    private static void conditionColumns(FilterExpression f, List<String> names) {
        if (f instanceof LogicalExpression) {
            conditionColumns(((LogicalExpression) f).left, names);
            conditionColumns(((LogicalExpression) f).right, names);
        } else if (f instanceof ComparisonExpression) {
            ComparisonExpression c = (ComparisonExpression) f;
            if (c.leftFunction == null && c.left.type == ValueType.Identifier) {
                names.add(c.left.value);
            }
            if (c.rightFunction == null && c.right.type == ValueType.Identifier) {
                names.add(c.right.value);
            }
        }
    }

    /**
     * INSERT creates an entry; UPDATE and DELETE first select the keys of the rows they match.
     * Unless apply is set, nothing is sent: the count is that of the rows it would change.
     */
    private int write(ParsedStatement st, Object[] parameters, boolean apply) throws SQLException {
        Vector columns = columnsOf(st.tableName, true);
        checkColumns(st, columns);
        DataRow first = (DataRow) columns.get(0);
        String table = first.get("TABLE_NAME");
        String url = service().getProperty("url");
        List<String> ids = new ArrayList<String>();
        if (!st.kind.equals("INSERT")) {
            String key = null;
            for (Object o : columns) {
                // The last column marked ISKEY is used as the key.
                if (StringUtils.toBoolean(((DataRow) o).get("ISKEY"), false)) {
                    key = ((DataRow) o).get("ColumnName");
                }
            }
            ParsedStatement keys = new ParsedStatement();
            keys.query.select = new SelectExpression();
            keys.query.select.table = table;
            keys.query.select.where = st.query.write.where;
            ColumnExpression keyColumn = new ColumnExpression();
            keyColumn.name = key;
            keys.query.select.columns.add(keyColumn);
            for (DataRow r : query(request(), model(keys, columns, parameters))) {
                // A key value of 3 on table Sheet1 gives url + "/Sheet1(3)".
                ids.add(url + "/" + table + "(" + r.get(key) + ")");
            }
            // rows are keyed by their place: the last goes first, so the earlier keys stay true
            Collections.reverse(ids);
        }
        NodeRow input = new NodeRow();
        input.put("url", url);
        input.put("cookies", service().getProperty("cookies"));
        input.put("entityset", table);
        input.put("entityname", first.get("other:entityname"));
        input.put("schemanamespace", first.get("other:schemanamespace"));
        for (int i = 0; i < st.columns.size(); i++) {
            DataRow column = null;
            for (Object o : columns) {
                if (((DataRow) o).get("ColumnName").equalsIgnoreCase(st.columns.get(i))) {
                    column = (DataRow) o;
                }
            }
            if (column == null) {
                throw new JdbcException("The table " + table + " has no column " + st.columns.get(i) + ".");
            }
            Operand value = st.values.get(i);
            // "@p2" takes parameters[1]; a NULL literal is sent as an empty string.
            Object v = value.isParameter() ? parameters[Integer.parseInt(value.value.substring(2)) - 1] : value.type == ValueType.Null ? null : value.value;
            input.put("propertyname#", column.get("other:int_ColumnName"));
            input.put("propertyvalue#", v == null ? "" : v.toString());
            input.put("propertytype#", column.get("other:DataSourceDataType"));
        }
        if (!apply) {
            // When nothing is sent, an INSERT always counts as one row.
            return st.kind.equals("INSERT") ? 1 : ids.size();
        }
        if (st.kind.equals("INSERT")) {
            new AbstractWriter(new ServiceContext(service(), input)).createEntry(null);
            return 1;
        }
        // One request per matched row, in the reversed order.
        for (String id : ids) {
            input.set("id", id);
            if (st.kind.equals("UPDATE")) {
                new AbstractWriter(new ServiceContext(service(), input)).updateEntry(null);
            } else {
                new AbstractWriter(new ServiceContext(service(), input)).deleteEntry(null);
            }
        }
        return ids.size();
    }

    /** The cache database: CacheConnection (its driver class, or a DriverAdapter naming it, in CacheDriver), else an H2 file at CacheLocation, else H2 in memory. */
    private java.sql.Connection cacheDb() throws SQLException {
        if (cacheDb == null) {
            String url = getProperty("CacheConnection");
            if (url.length() == 0) {
                String location = getProperty("CacheLocation");
                // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last
                // connection closes. The other options keep identifier case but compare
                // identifiers without case.
                url = (location.length() == 0 ? "jdbc:h2:mem:excelservices;DB_CLOSE_DELAY=-1" : "jdbc:h2:file:" + new File(location).getAbsolutePath())
                        + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
            }
            String driver = getProperty("CacheDriver");
            try {
                if (driver.length() > 0) {
                    // Making an instance loads the driver class so it can register with
                    // DriverManager. A DriverAdapter instead names another class to load.
                    Object d = Class.forName(driver).newInstance();
                    if (d instanceof DriverAdapter) {
                        Class.forName(((DriverAdapter) d).getDriverClassName());
                    }
                }
            } catch (Exception e) {
                throw new JdbcException("The cache driver " + driver + " cannot be loaded: " + e);
            }
            // One cache connection per session; close() closes it.
            cacheDb = DriverManager.getConnection(url);
        }
        return cacheDb;
    }

    /** AutoCache: copies the whole table into the cache database, in place of its earlier copy. */
    private void cacheTable(Vector columns) throws SQLException {
        String table = ((DataRow) columns.get(0)).get("TABLE_NAME");
        ParsedStatement all = new ParsedStatement();
        all.query.select = new SelectExpression();
        all.query.select.table = table;
        for (Object o : columns) {
            ColumnExpression c = new ColumnExpression();
            c.name = ((DataRow) o).get("ColumnName");
            all.query.select.columns.add(c);
        }
        List<DataRow> rows = query(request(), model(all, columns, null));
        java.sql.Connection db = cacheDb();
        // Trimmed because JDBC gives " " when quoting is not supported, which leaves no quotes.
        String q = db.getMetaData().getIdentifierQuoteString().trim();
        StringBuilder create = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        int[] types = new int[columns.size()];
        for (int i = 0; i < types.length; i++) {
            DataRow c = (DataRow) columns.get(i);
            types[i] = sqlType(c.get("other:DataSourceDataType"));
            create.append(i > 0 ? ", " : "").append(q).append(c.get("ColumnName")).append(q).append(' ').append(typeName(types[i]));
            marks.append(i > 0 ? ", ?" : "?");
        }
        java.sql.Statement s = db.createStatement();
        try {
            // Dropped and created again, so the copy always matches the current columns and rows.
            s.execute("DROP TABLE IF EXISTS " + q + table + q);
            s.execute("CREATE TABLE " + q + table + q + " (" + create + ")");
        } finally {
            s.close();
        }
        PreparedStatement insert = db.prepareStatement("INSERT INTO " + q + table + q + " VALUES (" + marks + ")");
        try {
            for (DataRow r : rows) {
                for (int i = 0; i < types.length; i++) {
                    String v = r.get(((DataRow) columns.get(i)).get("ColumnName"));
                    if (v == null) {
                        insert.setNull(i + 1, types[i]);
                    } else {
                        // Values come as strings; the driver converts them to the column's SQL
                        // type.
                        insert.setObject(i + 1, v, types[i]);
                    }
                }
                insert.executeUpdate();
            }
        } finally {
            insert.close();
        }
    }

    /** The SQL type name of a cache table column. */
    private static String typeName(int type) {
        switch (type) {
            case Types.DOUBLE: return "DOUBLE PRECISION";
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.DECIMAL: return "DECIMAL(38,10)";
            case Types.BOOLEAN: return "BOOLEAN";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.VARBINARY: return "VARBINARY(8000)";
            default: return "VARCHAR(8000)";
        }
    }

    /** Offline: the statement runs against the cache database, with no request to the service. */
    private JdbcResultSet fromCache(String sql, Object[] parameters) throws SQLException {
        PreparedStatement ps = cacheDb().prepareStatement(sql);
        try {
            for (int i = 0; parameters != null && i < parameters.length; i++) {
                // JDBC parameters are numbered from 1.
                ps.setObject(i + 1, parameters[i]);
            }
            return JdbcFactory.createCacheResultSet(null, ps.executeQuery());
        } finally {
            // Closing the statement also closes its ResultSet, so the result must be read before
            // this point.
            ps.close();
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void testConnection() throws Exception {
        if (!connected) {
            throw new Exception("The connection is closed.");
        }
    }

    public void close() throws Exception {
        // Queued writes are dropped, not sent.
        connected = false;
        pending.clear();
        if (cacheDb != null) {
            cacheDb.close();
        }
    }

    /** Sends the writes made while auto-commit was off, in order. */
    public void commit() throws Exception {
        List<Object[]> writes = new ArrayList<Object[]>(pending);
        // The queue is cleared before sending: if one write fails, the rest are lost, and writes
        // already sent stay.
        pending.clear();
        for (Object[] w : writes) {
            // Matching rows are selected again now, so the rows changed are those that match at
            // commit time, not when the write was queued.
            write((ParsedStatement) w[0], (Object[]) w[1], true);
        }
    }

    /** Drops the writes made while auto-commit was off. */
    public void rollback() throws Exception {
        pending.clear();
    }

    public boolean getAutoCommit() throws Exception {
        return autoCommit;
    }

    public void setAutoCommit(boolean autoCommit) throws Exception {
        if (autoCommit && !this.autoCommit) {
            // Turning auto-commit on sends the queued writes first. If that fails, auto-commit
            // keeps its old value.
            commit();
        }
        this.autoCommit = autoCommit;
    }

    /**
     * The isolation level is ignored.
     */
    public void setTransactionIsolation(int level) throws Exception {
    }
}
