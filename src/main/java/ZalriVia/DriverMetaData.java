/*
 * Answers JDBC metadata questions for one driver connection: fixed answers describe a read-only,
 * forward-only dialect with no transactions and no known limits, and the catalogue methods build
 * their result sets through result(). getTables, getColumns and getPrimaryKeys fetch the
 * workbook's table names and per-table column rows from the connection's internal connection and
 * filter them with the LIKE matcher. getCatalogs reads the connection's catalog, getTableTypes and
 * getSchemas return fixed rows, and getClientInfoProperties delegates to the provider's property
 * table. The remaining catalogue methods return their standard columns with no rows.
 */
package ZalriVia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a driver connection: a read-only, forward-only SQL dialect over Excel Services
 * with no transactions, and no limits it knows of (every max* answer is 0). Catalogue methods
 * return the columns the DatabaseMetaData Javadoc lists; apart from the catalog, the table types
 * and the connection properties they have no rows yet.
 */
public class DriverMetaData implements DatabaseMetaData {

    /**
     * Leading column triples for table-scoped and type-scoped results; each spec appends its own
     * columns after one of them, as in TABLE + ",TABLE_TYPE,...".
     */
    private static final String TABLE = "TABLE_CAT,TABLE_SCHEM,TABLE_NAME";
    private static final String TYPE = "TYPE_CAT,TYPE_SCHEM,TYPE_NAME";
    /** The catalog and schema the workbook's tables are listed under. */
    private static final String CATALOG = "Datavale";
    /**
     * The schema written beside CATALOG in every table, column and key row, and in the single row
     * of getSchemas.
     */
    private static final String SCHEMA = "ExcelServices";
    /**
     * The getSchemas columns, in the order its two values are passed: the schema first, then the
     * catalog.
     */
    private static final String SCHEMAS = "TABLE_SCHEM,TABLE_CATALOG";
    /**
     * The privilege columns shared by getColumnPrivileges and getTablePrivileges, both of which
     * return no rows.
     */
    private static final String PRIVILEGES = "GRANTOR,GRANTEE,PRIVILEGE,IS_GRANTABLE";
    /**
     * The layout shared by getBestRowIdentifier and getVersionColumns; SCOPE, DECIMAL_DIGITS and
     * PSEUDO_COLUMN are SMALLINT, DATA_TYPE and the sizes INTEGER.
     */
    private static final String ROW_COLUMNS = "SCOPE:S,COLUMN_NAME,DATA_TYPE:I,TYPE_NAME,COLUMN_SIZE:I,"
        + "BUFFER_LENGTH:I,DECIMAL_DIGITS:S,PSEUDO_COLUMN:S";
    /**
     * The fourteen columns shared by getImportedKeys, getExportedKeys and getCrossReference;
     * KEY_SEQ, both rules and DEFERRABILITY are SMALLINT.
     */
    private static final String KEYS = "PKTABLE_CAT,PKTABLE_SCHEM,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_CAT,"
        + "FKTABLE_SCHEM,FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ:S,UPDATE_RULE:S,DELETE_RULE:S,FK_NAME,PK_NAME,DEFERRABILITY:S";

    /**
     * Supplies the URL, the user, the read-only flag and the catalog, and through its
     * internalConnection the table names and the column rows of each table.
     */
    private final AbstractDriverConnection connection;

    public DriverMetaData(AbstractDriverConnection connection) {
        this.connection = connection;
    }

    /**
     * Builds a result from a spec of comma-separated column names and row-major values. A name is
     * VARCHAR (2000 for REMARKS, else 255) unless it ends in ":I" (INTEGER), ":S" (SMALLINT),
     * ":L" (BIGINT) or ":B" (BOOLEAN).
     */
    private static ResultSet result(String spec, String... values) throws SQLException {
        // Example: "TABLE_CAT,KEY_SEQ:S" gives a VARCHAR TABLE_CAT of size 255 and a SMALLINT
        // KEY_SEQ of size 5.
        String[] names = spec.split(",");
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            String[] parts = names[i].split(":");
            String name = parts[0];
            // Only the first character after the colon is read, and a name with no colon falls
            // through to the VARCHAR default.
            switch (parts.length > 1 ? parts[1].charAt(0) : 'V') {
            case 'I':
                columns[i] = new Column(name, 10, Types.INTEGER);
                break;
            case 'S':
                columns[i] = new Column(name, 5, Types.SMALLINT);
                break;
            case 'L':
                columns[i] = new Column(name, 19, Types.BIGINT);
                break;
            case 'B':
                columns[i] = new Column(name, 5, Types.BOOLEAN);
                break;
            default:
                // REMARKS is the only plain name given 2000 characters; every other plain name
                // gets 255.
                columns[i] = new Column(name, name.equals("REMARKS") ? 2000 : 255, Types.VARCHAR);
            }
        }
        return JdbcFactory.createGeneralDescription(values, columns, null);
    }

    // The driver and the product.

    public String getURL() throws SQLException { return connection.internalConnection.connectionUrl; }
    /**
     * Taken from the User connection property.
     */
    public String getUserName() throws SQLException { return connection.internalConnection.getProperty("User"); }
    public Connection getConnection() throws SQLException { return connection; }
    public boolean isReadOnly() throws SQLException { return connection.isReadOnly(); }
    public String getDatabaseProductName() throws SQLException { return "Excel Services"; }
    public String getDatabaseProductVersion() throws SQLException { return "2015"; }
    public int getDatabaseMajorVersion() throws SQLException { return 2015; }
    public int getDatabaseMinorVersion() throws SQLException { return 0; }
    public String getDriverName() throws SQLException { return "Northwind JDBC Driver for Excel Services 2015"; }
    public String getDriverVersion() throws SQLException { return "15.0.5816.0"; }
    /**
     * Both numeric driver versions are 0; the version is reported only as the text from
     * getDriverVersion.
     */
    public int getDriverMajorVersion() { return 0; }
    public int getDriverMinorVersion() { return 0; }
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 2; }
    /**
     * sqlStateSQL tells callers that SQLSTATE values follow the SQL standard codes rather than the
     * X/Open ones.
     */
    public int getSQLStateType() throws SQLException { return sqlStateSQL; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }

    // Names, terms and SQL text.

    public String getIdentifierQuoteString() throws SQLException { return "\""; }
    /**
     * The backslash is the escape that like() honours, so a caller can escape % or _ with it to
     * match them literally.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getExtraNameCharacters() throws SQLException { return ""; }
    public String getCatalogTerm() throws SQLException { return "catalog"; }
    public String getSchemaTerm() throws SQLException { return "schema"; }
    public String getProcedureTerm() throws SQLException { return "procedure"; }
    public String getCatalogSeparator() throws SQLException { return "."; }
    public boolean isCatalogAtStart() throws SQLException { return true; }
    public String getSQLKeywords() throws SQLException { return ""; }
    public String getNumericFunctions() throws SQLException { return ""; }
    public String getStringFunctions() throws SQLException { return ""; }
    public String getSystemFunctions() throws SQLException { return ""; }
    public String getTimeDateFunctions() throws SQLException { return ""; }
    public boolean usesLocalFiles() throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return false; }
    /**
     * Together with the stores* answers below: quoted and unquoted names are kept as written, in
     * mixed case, but case is not significant, which matches like() lower-casing both the name and
     * the pattern.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return true; }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return false; }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return true; }

    // Queries.

    public boolean allProceduresAreCallable() throws SQLException { return false; }
    public boolean allTablesAreSelectable() throws SQLException { return true; }
    public boolean nullsAreSortedHigh() throws SQLException { return false; }
    /**
     * Nulls sort as the lowest values, so they come first in ascending order and last in
     * descending order.
     */
    public boolean nullsAreSortedLow() throws SQLException { return true; }
    public boolean nullsAreSortedAtStart() throws SQLException { return false; }
    public boolean nullsAreSortedAtEnd() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return false; }
    /**
     * Only the ODBC minimum grammar is claimed: no ANSI-92 level, joins, unions, subqueries, GROUP
     * BY or ORDER BY extras.
     */
    public boolean supportsMinimumSQLGrammar() throws SQLException { return true; }
    public boolean supportsCoreSQLGrammar() throws SQLException { return false; }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return false; }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return false; }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return false; }
    public boolean supportsANSI92FullSQL() throws SQLException { return false; }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return false; }
    public boolean supportsColumnAliasing() throws SQLException { return true; }
    public boolean supportsLikeEscapeClause() throws SQLException { return true; }
    public boolean supportsConvert() throws SQLException { return false; }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return false; }
    public boolean supportsTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return false; }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return false; }
    public boolean supportsOrderByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return false; }
    public boolean supportsGroupByUnrelated() throws SQLException { return false; }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return false; }
    public boolean supportsOuterJoins() throws SQLException { return false; }
    public boolean supportsFullOuterJoins() throws SQLException { return false; }
    public boolean supportsLimitedOuterJoins() throws SQLException { return false; }
    public boolean supportsUnion() throws SQLException { return false; }
    public boolean supportsUnionAll() throws SQLException { return false; }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return false; }
    public boolean supportsSubqueriesInExists() throws SQLException { return false; }
    public boolean supportsSubqueriesInIns() throws SQLException { return false; }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return false; }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return false; }
    public boolean supportsSelectForUpdate() throws SQLException { return false; }
    public boolean supportsPositionedDelete() throws SQLException { return false; }
    public boolean supportsPositionedUpdate() throws SQLException { return false; }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return false; }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return false; }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return false; }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return false; }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return false; }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return false; }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return false; }

    // Statements, procedures and results.

    public boolean supportsStoredProcedures() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return false; }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsBatchUpdates() throws SQLException { return false; }
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsRefCursors() throws SQLException { return false; }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    /**
     * Only forward-only cursors are accepted, matching the read-only, forward-only pair that
     * supportsResultSetConcurrency accepts.
     */
    public boolean supportsResultSetType(int type) throws SQLException { return type == ResultSet.TYPE_FORWARD_ONLY; }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY;
    }

    /**
     * The one holdability accepted is the same one that getResultSetHoldability reports.
     */
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException { return ResultSet.CLOSE_CURSORS_AT_COMMIT; }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { return false; }
    public boolean othersDeletesAreVisible(int type) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int type) throws SQLException { return false; }
    public boolean updatesAreDetected(int type) throws SQLException { return false; }
    public boolean deletesAreDetected(int type) throws SQLException { return false; }
    public boolean insertsAreDetected(int type) throws SQLException { return false; }

    // Transactions.

    public boolean supportsTransactions() throws SQLException { return false; }
    /**
     * TRANSACTION_NONE is both the default level and the only level accepted, in line with
     * supportsTransactions returning false.
     */
    public int getDefaultTransactionIsolation() throws SQLException { return Connection.TRANSACTION_NONE; }
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return level == Connection.TRANSACTION_NONE; }
    public boolean supportsMultipleTransactions() throws SQLException { return false; }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return false; }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return false; }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return false; }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return false; }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }

    // Limits: 0 means no limit or not known.

    public int getMaxBinaryLiteralLength() throws SQLException { return 0; }
    public int getMaxCharLiteralLength() throws SQLException { return 0; }
    public int getMaxColumnNameLength() throws SQLException { return 0; }
    public int getMaxColumnsInGroupBy() throws SQLException { return 0; }
    public int getMaxColumnsInIndex() throws SQLException { return 0; }
    public int getMaxColumnsInOrderBy() throws SQLException { return 0; }
    public int getMaxColumnsInSelect() throws SQLException { return 0; }
    public int getMaxColumnsInTable() throws SQLException { return 0; }
    public int getMaxConnections() throws SQLException { return 0; }
    public int getMaxCursorNameLength() throws SQLException { return 0; }
    public int getMaxIndexLength() throws SQLException { return 0; }
    public int getMaxSchemaNameLength() throws SQLException { return 0; }
    public int getMaxProcedureNameLength() throws SQLException { return 0; }
    public int getMaxCatalogNameLength() throws SQLException { return 0; }
    public int getMaxRowSize() throws SQLException { return 0; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return false; }
    public int getMaxStatementLength() throws SQLException { return 0; }
    public int getMaxStatements() throws SQLException { return 0; }
    public int getMaxTableNameLength() throws SQLException { return 0; }
    public int getMaxTablesInSelect() throws SQLException { return 0; }
    public int getMaxUserNameLength() throws SQLException { return 0; }
    public long getMaxLogicalLobSize() throws SQLException { return 0; }

    // Catalogue.

    public ResultSet getCatalogs() throws SQLException { return result("TABLE_CAT", connection.getCatalog()); }
    /**
     * Returns two fixed types, though getTables labels every table TABLE.
     */
    public ResultSet getTableTypes() throws SQLException { return result("TABLE_TYPE", "TABLE", "VIEW"); }
    /**
     * Returns one fixed row: the SCHEMA value under TABLE_SCHEM and CATALOG under TABLE_CATALOG.
     */
    public ResultSet getSchemas() throws SQLException { return result(SCHEMAS, SCHEMA, CATALOG); }
    /**
     * The catalog and the schema pattern are not read; the same single row is returned.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { return getSchemas(); }

    /** Lists the connection properties the driver accepts, with their descriptions. */
    public ResultSet getClientInfoProperties() throws SQLException {
        return ProviderPropertyTable.getConnectionProperties();
    }

    /**
     * Only the table name pattern filters: catalog, schemaPattern and types are not read, and each
     * matching table becomes one row typed TABLE under the fixed catalog and schema.
     */
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        List<String> rows = new ArrayList<String>();
        for (String table : tables(tableNamePattern)) {
            // Ten values per table, one for each spec column: the three name columns and
            // TABLE_TYPE, then six nulls for REMARKS, the type triple, SELF_REFERENCING_COL_NAME
            // and REF_GENERATION.
            rows.addAll(Arrays.asList(CATALOG, SCHEMA, table, "TABLE", null, null, null, null, null, null));
        }
        return result(TABLE + ",TABLE_TYPE,REMARKS," + TYPE + ",SELF_REFERENCING_COL_NAME,REF_GENERATION", rows.toArray(new String[0]));
    }

    /** The workbook's tables whose names match the LIKE pattern (% and _, \ escaping the next; null matches all). */
    private List<String> tables(String pattern) throws SQLException {
        List<String> names = new ArrayList<String>();
        // Keeps the order in which getTableNames returns the names, and calls it again on each
        // use.
        for (String table : connection.internalConnection.getTableNames()) {
            if (like(table, pattern)) {
                names.add(table);
            }
        }
        return names;
    }

    /**
     * A null pattern matches every name. Otherwise the pattern and the name are both lower-cased,
     * so matching ignores case, and String.matches needs the whole name to match.
     */
    private static boolean like(String name, String pattern) {
        if (pattern == null) {
            return true;
        }
        StringBuilder regex = new StringBuilder();
        String lower = pattern.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
            // A backslash makes the next character literal; a backslash at the very end has no
            // next character, so it is itself quoted and matched literally.
            if (ch == '\\' && i + 1 < lower.length()) {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(lower.charAt(++i))));
                continue;
            }
            // Every other character is quoted, so regex characters such as . or ( match only
            // themselves. Example: "sales\_%" becomes the quoted letters s, a, l, e, s, a quoted _
            // and .*, which matches "sales_q1" but not "salesxq1".
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
        }
        // An empty pattern builds an empty regex, which matches only an empty name.
        return name.toLowerCase().matches(regex.toString());
    }

    /**
     * columnNamePattern goes through the same like() matcher as the table pattern; catalog and
     * schemaPattern are not read.
     */
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        List<String> rows = new ArrayList<String>();
        for (String table : tables(tableNamePattern)) {
            // position counts every column, even those the column pattern skips, so
            // ORDINAL_POSITION stays the column's place in its table: with columns a, b, c and
            // pattern "c", the single row has position 3.
            int position = 0;
            for (Object o : connection.internalConnection.getTableColumns(table)) {
                DataRow c = (DataRow) o;
                position++;
                if (like(c.get("ColumnName"), columnNamePattern)) {
                    // Read through StringUtils.toBoolean with true passed as the fallback; the
                    // result sets both NULLABLE (1 is columnNullable, 0 is columnNoNulls) and
                    // IS_NULLABLE.
                    boolean nullable = StringUtils.toBoolean(c.get("NULLABLE"), true);
                    // Twenty-four values per column, in spec order. DATA_TYPE is Session.sqlType
                    // of the data-source type name, and that name is also TYPE_NAME. COLUMN_SIZE
                    // is 2000, DECIMAL_DIGITS 0 and NUM_PREC_RADIX 10 for every column, and
                    // IS_AUTOINCREMENT and IS_GENERATEDCOLUMN are both NO.
                    rows.addAll(Arrays.asList(CATALOG, SCHEMA, table, c.get("ColumnName"), "" + Session.sqlType(c.get("other:DataSourceDataType")),
                            c.get("other:DataSourceDataType"), "2000", null, "0", "10", nullable ? "1" : "0", null, null, null, null, null,
                            "" + position, nullable ? "YES" : "NO", null, null, null, null, "NO", "NO"));
                }
            }
        }
        return result(TABLE + ",COLUMN_NAME,DATA_TYPE:I,TYPE_NAME,COLUMN_SIZE:I,BUFFER_LENGTH:I,DECIMAL_DIGITS:I,"
            + "NUM_PREC_RADIX:I,NULLABLE:I,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,CHAR_OCTET_LENGTH:I,"
            + "ORDINAL_POSITION:I,IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:S,"
            + "IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows.toArray(new String[0]));
    }

    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Returns the standard pseudo-column layout and no rows.
        return result(TABLE + ",COLUMN_NAME,DATA_TYPE:I,COLUMN_SIZE:I,DECIMAL_DIGITS:I,NUM_PREC_RADIX:I,COLUMN_USAGE,"
            + "REMARKS,CHAR_OCTET_LENGTH:I,IS_NULLABLE");
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return result(TABLE + ",COLUMN_NAME," + PRIVILEGES);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return result(TABLE + "," + PRIVILEGES);
    }

    /**
     * scope and nullable are not read, and the result has no rows.
     */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table,
            int scope, boolean nullable) throws SQLException {
        return result(ROW_COLUMNS);
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return result(ROW_COLUMNS);
    }

    /**
     * table is passed to tables() as a LIKE pattern, so _ and % in it act as wildcards and null
     * lists the keys of every table.
     */
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        List<String> rows = new ArrayList<String>();
        for (String name : tables(table)) {
            // seq restarts for each table and counts key columns only: a table whose second and
            // fourth columns are keys gives KEY_SEQ 1 and 2.
            int seq = 0;
            for (Object o : connection.internalConnection.getTableColumns(name)) {
                DataRow c = (DataRow) o;
                // ISKEY is read with false passed as the fallback.
                if (StringUtils.toBoolean(c.get("ISKEY"), false)) {
                    // PK_NAME is PK_ plus the table name, so all key columns of one table share a
                    // name, such as PK_Orders.
                    rows.addAll(Arrays.asList(CATALOG, SCHEMA, name, c.get("ColumnName"), "" + ++seq, "PK_" + name));
                }
            }
        }
        return result(TABLE + ",COLUMN_NAME,KEY_SEQ:S,PK_NAME", rows.toArray(new String[0]));
    }

    /**
     * No foreign keys are listed, so these two and getCrossReference return the KEYS columns and
     * no rows.
     */
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { return result(KEYS); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { return result(KEYS); }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return result(KEYS);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table,
            boolean unique, boolean approximate) throws SQLException {
        // The index columns, with NON_UNIQUE as BOOLEAN and CARDINALITY and PAGES as BIGINT, and
        // no rows.
        return result(TABLE + ",NON_UNIQUE:B,INDEX_QUALIFIER,INDEX_NAME,TYPE:S,ORDINAL_POSITION:S,COLUMN_NAME,"
            + "ASC_OR_DESC,CARDINALITY:L,PAGES:L,FILTER_CONDITION");
    }

    /**
     * The eighteen type-info columns and no rows; CASE_SENSITIVE, UNSIGNED_ATTRIBUTE,
     * FIXED_PREC_SCALE and AUTO_INCREMENT are BOOLEAN.
     */
    public ResultSet getTypeInfo() throws SQLException {
        return result("TYPE_NAME,DATA_TYPE:I,PRECISION:I,LITERAL_PREFIX,LITERAL_SUFFIX,CREATE_PARAMS,NULLABLE:S,"
            + "CASE_SENSITIVE:B,SEARCHABLE:S,UNSIGNED_ATTRIBUTE:B,FIXED_PREC_SCALE:B,AUTO_INCREMENT:B,LOCAL_TYPE_NAME,"
            + "MINIMUM_SCALE:S,MAXIMUM_SCALE:S,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,NUM_PREC_RADIX:I");
    }

    /** The Javadoc leaves the three reserved columns unnamed; they are called RESERVED1 to RESERVED3. */
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,RESERVED1,RESERVED2,RESERVED3,REMARKS,"
            + "PROCEDURE_TYPE:S,SPECIFIC_NAME");
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        return result("PROCEDURE_CAT,PROCEDURE_SCHEM,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE:S,DATA_TYPE:I,TYPE_NAME,"
            + "PRECISION:I,LENGTH:I,SCALE:S,RADIX:S,NULLABLE:S,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,"
            + "CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I,IS_NULLABLE,SPECIFIC_NAME");
    }

    /**
     * Like getProcedures, the function methods return their standard columns and no rows, in
     * keeping with supportsStoredProcedures returning false.
     */
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return result("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,REMARKS,FUNCTION_TYPE:S,SPECIFIC_NAME");
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        return result("FUNCTION_CAT,FUNCTION_SCHEM,FUNCTION_NAME,COLUMN_NAME,COLUMN_TYPE:S,DATA_TYPE:I,TYPE_NAME,"
            + "PRECISION:I,LENGTH:I,SCALE:S,RADIX:S,NULLABLE:S,REMARKS,CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I,"
            + "IS_NULLABLE,SPECIFIC_NAME");
    }

    /**
     * The types argument is not read, and no user-defined types are listed.
     */
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return result(TYPE + ",CLASS_NAME,DATA_TYPE:I,REMARKS,BASE_TYPE:S");
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return result(TYPE + ",SUPERTYPE_CAT,SUPERTYPE_SCHEM,SUPERTYPE_NAME");
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return result(TABLE + ",SUPERTABLE_NAME");
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
        return result(TYPE + ",ATTR_NAME,DATA_TYPE:I,ATTR_TYPE_NAME,ATTR_SIZE:I,DECIMAL_DIGITS:I,NUM_PREC_RADIX:I,"
            + "NULLABLE:I,REMARKS,ATTR_DEF,SQL_DATA_TYPE:I,SQL_DATETIME_SUB:I,CHAR_OCTET_LENGTH:I,ORDINAL_POSITION:I,"
            + "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:S");
    }

    // Wrapping.

    public <T> T unwrap(Class<T> iface) throws SQLException {
        // unwrap only hands back this object itself: any interface it implements, such as
        // DatabaseMetaData, succeeds, and any other class throws JdbcException.
        if (!iface.isInstance(this)) {
            throw new JdbcException("Not a wrapper for " + iface.getName() + ".");
        }
        return iface.cast(this);
    }

    /**
     * Agrees with unwrap: true exactly when unwrap would return instead of throwing.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
