package ZalriVia;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The daemon's catalogue procedures by name, and the rows each answers with: the driver's
 * DatabaseMetaData results under the column names, and in the order, of SQL Server's procedures
 * (sp_tables, sp_columns, sp_pkeys...), whose parameters they take by name or by position.
 */
class FunctionTable {

    public static final String SETTINGS_FUNCTION = "sp_server_info";
    public static final String CATALOG_FUNCTION = "sp_databases";
    public static final String SCHEMA_FUNCTION = "sp_schemas";
    public static final String TABLE_TYPE_FUNCTION = "sp_table_types";
    public static final String PARAMETER_FUNCTION = "sp_parameters";
    public static final String TYPE_INFO_FUNCTION = "sp_datatype_info";
    public static final String BEGIN_FUNCTION = "BEGIN";
    public static final String COMMIT_FUNCTION = "COMMIT";
    public static final String ROLLBACK_FUNCTION = "ROLLBACK";
    public static final String TABLES_FUNCTION = "sp_tables";
    public static final String VIEWS_FUNCTION = "sp_views";
    public static final String COLUMNS_FUNCTION = "sp_columns";
    public static final String PROCEDURES_FUNCTION = "sp_stored_procedures";
    public static final String PROCEDURE_PARAMS_FUNCTION = "sp_sproc_columns";
    public static final String KEYS_FUNCTION = "sp_pkeys";
    public static final String INDEXES_FUNCTION = "sp_statistics";
    public static final String FOREIGN_KEYS_FUNCTION = "sp_fkeys";

    /** Index list defaults (SqlSettings.keyOptions): unique indexes only; approximate statistics. */
    public static final int KEYS_UNIQUE = 1, KEYS_APPROXIMATE = 2;

    /** sp_server_info's attribute ids, for the attribute names the settings may hold. */
    private static final String[] ATTRIBUTES = {"1", "DBMS_NAME", "2", "DBMS_VER", "10", "OWNER_TERM", "101", "QUALIFIER_TERM"};

    /**
     * Taken by position, so the driver result's first three columns must be catalog, schema and
     * name, as JDBC's are.
     */
    private static final String TABLE = "TABLE_QUALIFIER,TABLE_OWNER,TABLE_NAME";

    public static ValueSource settingsSource(Hashtable<String, String> props) throws DataException {
        Vector rows = new Vector();
        // Only attributes present in props become rows, in this array's order; the id goes out as
        // an INTEGER.
        for (int i = 0; i < ATTRIBUTES.length; i += 2) {
            if (props.get(ATTRIBUTES[i + 1]) != null) {
                rows.add(row(Long.valueOf(ATTRIBUTES[i]), ATTRIBUTES[i + 1], props.get(ATTRIBUTES[i + 1])));
            }
        }
        return cursor(new int[] {Types.INTEGER, Types.VARCHAR, Types.VARCHAR}, "ATTRIBUTE_ID,ATTRIBUTE_NAME,ATTRIBUTE_VALUE".split(","), rows);
    }

    /** The call's own parameters, by name and value. */
    public static ValueSource parameterSource(BoundParam[] args) throws DataException {
        Vector rows = new Vector();
        // A null args gives an empty result that still has both columns.
        for (int i = 0; args != null && i < args.length; i++) {
            rows.add(row(args[i].name, args[i].value));
        }
        return cursor(new int[] {Types.VARCHAR, Types.VARCHAR}, "PARAMETER_NAME,PARAMETER_VALUE".split(","), rows);
    }

    // The driver lists its catalogs, schemas, table types and types without a connection.

    public static ValueSource catalogSource() throws DataException {
        try {
            // getSchemas' column 2 is the catalog; DATABASE_SIZE and REMARKS go out as NULL.
            return rows(new DriverMetaData(null).getSchemas(), "DATABASE_NAME=2,DATABASE_SIZE=-,REMARKS=-");
        } catch (SQLException e) {
            // Every SQL failure here is reported as code 16 with the driver's message.
            throw new DataException(16, e.getMessage());
        }
    }

    public static ValueSource schemaSource() throws DataException {
        try {
            // Crossed on purpose: the qualifier comes from column 2 (catalog), the owner from
            // column 1 (schema).
            return rows(new DriverMetaData(null).getSchemas(), "TABLE_QUALIFIER=2,TABLE_OWNER=1");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    public static ValueSource tableTypeSource() throws DataException {
        try {
            return rows(new DriverMetaData(null).getTableTypes(), "TABLE_TYPE");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    public static ValueSource typeInfoSource() throws DataException {
        try {
            // Taken by position from JDBC's getTypeInfo order, so MONEY is read from column 11,
            // FIXED_PREC_SCALE.
            return rows(new DriverMetaData(null).getTypeInfo(), "TYPE_NAME,DATA_TYPE,PRECISION,LITERAL_PREFIX,LITERAL_SUFFIX,"
                + "CREATE_PARAMS,NULLABLE,CASE_SENSITIVE,SEARCHABLE,UNSIGNED_ATTRIBUTE,MONEY,AUTO_INCREMENT,LOCAL_TYPE_NAME,"
                + "MINIMUM_SCALE,MAXIMUM_SCALE,SQL_DATA_TYPE,SQL_DATETIME_SUB,NUM_PREC_RADIX");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /**
     * sp_tables (@table_name, @table_owner, @table_qualifier, @table_type): the table type is a
     * list such as 'TABLE','VIEW'. Without a table name, the filter is the pattern.
     */
    public static ValueSource tablesSource(ConnectionProps props, BoundParam[] args, String tableFilter, ResultSetRef ref)
            throws DataException {
        String types = arg(args, 3, "@table_type");
        // E.g. "'TABLE', 'VIEW'" becomes {"TABLE","VIEW"}; with no @table_type, null asks the
        // driver for every type.
        return tables(props, args, tableFilter, ref, types == null ? null : types.replace("'", "").replace(" ", "").split(","));
    }

    /** sp_tables' rows for views only. */
    public static ValueSource viewsSource(ConnectionProps props, BoundParam[] args, String tableFilter, ResultSetRef ref)
            throws DataException {
        // Any @table_type given is ignored.
        return tables(props, args, tableFilter, ref, new String[] {"VIEW"});
    }

    private static ValueSource tables(ConnectionProps props, BoundParam[] args, String tableFilter, ResultSetRef ref, String[] types)
            throws DataException {
        String name = arg(args, 0, "@table_name");
        try {
            // A given name has SQL Server's escapes converted; tableFilter is passed as it is.
            return rows(metaData(props).getTables(catalog(args, 2, "@table_qualifier", ref), arg(args, 1, "@table_owner"),
                    name == null ? tableFilter : pattern(name), types), TABLE + ",TABLE_TYPE,REMARKS");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /** sp_columns (@table_name, @table_owner, @table_qualifier, @column_name, @ODBCVer). */
    public static ValueSource columnsSource(ConnectionProps props, BoundParam[] args, ResultSetRef ref) throws DataException {
        try {
            // By position, COLUMN_SIZE goes as PRECISION, BUFFER_LENGTH as LENGTH, DECIMAL_DIGITS
            // as SCALE. SS_DATA_TYPE=#5 sends column 5, DATA_TYPE, as its TDS code.
            return rows(metaData(props).getColumns(catalog(args, 2, "@table_qualifier", ref), arg(args, 1, "@table_owner"),
                    pattern(arg(args, 0, "@table_name")), pattern(arg(args, 3, "@column_name"))), TABLE + ",COLUMN_NAME,DATA_TYPE,TYPE_NAME,"
                    + "PRECISION,LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,"
                    + "ORDINAL_POSITION,IS_NULLABLE,SS_DATA_TYPE=#5");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /** sp_stored_procedures (@sp_name, @sp_owner, @sp_qualifier). */
    public static ValueSource proceduresSource(ConnectionProps props, BoundParam[] args, ResultSetRef ref) throws DataException {
        try {
            // JDBC leaves getProcedures' columns 4 to 6 reserved; they are sent by position as the
            // NUM_ columns.
            return rows(metaData(props).getProcedures(catalog(args, 2, "@sp_qualifier", ref), arg(args, 1, "@sp_owner"),
                    arg(args, 0, "@sp_name")), "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,NUM_INPUT_PARAMS,"
                    + "NUM_OUTPUT_PARAMS,NUM_RESULT_SETS,REMARKS,PROCEDURE_TYPE");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /** sp_sproc_columns (@procedure_name, @procedure_owner, @procedure_qualifier, @column_name, @ODBCVer). */
    public static ValueSource procedureParamsSource(ConnectionProps props, BoundParam[] args, ResultSetRef ref)
            throws DataException {
        try {
            // Column 6 of getProcedureColumns is DATA_TYPE, sent again as SS_DATA_TYPE's TDS code.
            return rows(metaData(props).getProcedureColumns(catalog(args, 2, "@procedure_qualifier", ref),
                    arg(args, 1, "@procedure_owner"), arg(args, 0, "@procedure_name"), arg(args, 3, "@column_name")),
                    "PROCEDURE_QUALIFIER,PROCEDURE_OWNER,PROCEDURE_NAME,COLUMN_NAME,COLUMN_TYPE,DATA_TYPE,TYPE_NAME,PRECISION,"
                    + "LENGTH,SCALE,RADIX,NULLABLE,REMARKS,COLUMN_DEF,SQL_DATA_TYPE,SQL_DATETIME_SUB,CHAR_OCTET_LENGTH,"
                    + "ORDINAL_POSITION,IS_NULLABLE,SS_DATA_TYPE=#6");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /** sp_pkeys (@table_name, @table_owner, @table_qualifier). */
    public static ValueSource keysSource(ConnectionProps props, BoundParam[] args, ResultSetRef ref) throws DataException {
        try {
            return rows(metaData(props).getPrimaryKeys(catalog(args, 2, "@table_qualifier", ref), arg(args, 1, "@table_owner"),
                    arg(args, 0, "@table_name")), TABLE + ",COLUMN_NAME,KEY_SEQ,PK_NAME");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /**
     * sp_statistics (@table_name, @table_owner, @table_qualifier, @index_name, @is_unique 'Y'/'N',
     * @accuracy 'Q'/'E'); keyOptions stands for the last two when they are left out.
     */
    public static ValueSource indexesSource(ConnectionProps props, int keyOptions, BoundParam[] args, ResultSetRef ref)
            throws DataException {
        String unique = arg(args, 4, "@is_unique");
        String accuracy = arg(args, 5, "@accuracy");
        try {
            // A missing @is_unique or @accuracy falls back to a keyOptions bit, e.g. keyOptions 1
            // asks unique and exact. By position, ORDINAL_POSITION goes as SEQ_IN_INDEX,
            // ASC_OR_DESC as COLLATION.
            return rows(metaData(props).getIndexInfo(catalog(args, 2, "@table_qualifier", ref), arg(args, 1, "@table_owner"),
                    arg(args, 0, "@table_name"), unique == null ? (keyOptions & KEYS_UNIQUE) != 0 : unique.equalsIgnoreCase("Y"),
                    accuracy == null ? (keyOptions & KEYS_APPROXIMATE) != 0 : accuracy.equalsIgnoreCase("Q")),
                    TABLE + ",NON_UNIQUE,INDEX_QUALIFIER,INDEX_NAME,TYPE,SEQ_IN_INDEX,COLUMN_NAME,COLLATION,CARDINALITY,PAGES,"
                    + "FILTER_CONDITION");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /**
     * sp_fkeys (@pktable_name, @pktable_owner, @pktable_qualifier, @fktable_name, @fktable_owner,
     * @fktable_qualifier): the keys between the two tables, or those referring to the first, or
     * those of the second. keyOptions concerns indexes only.
     */
    public static ValueSource foreignKeysSource(ConnectionProps props, int keyOptions, BoundParam[] args, ResultSetRef ref)
            throws DataException {
        String pk = arg(args, 0, "@pktable_name");
        String fk = arg(args, 3, "@fktable_name");
        // Each catalog falls back to the call's database on its own.
        String pkCatalog = catalog(args, 2, "@pktable_qualifier", ref);
        String fkCatalog = catalog(args, 5, "@fktable_qualifier", ref);
        try {
            DatabaseMetaData md = metaData(props);
            // Both names: getCrossReference. pk alone: getExportedKeys. Otherwise, fk alone or
            // neither, getImportedKeys with fk as it is. The driver's last column, DEFERRABILITY,
            // is dropped.
            ResultSet rs = pk != null && fk != null
                ? md.getCrossReference(pkCatalog, arg(args, 1, "@pktable_owner"), pk, fkCatalog, arg(args, 4, "@fktable_owner"), fk)
                : pk != null ? md.getExportedKeys(pkCatalog, arg(args, 1, "@pktable_owner"), pk)
                : md.getImportedKeys(fkCatalog, arg(args, 4, "@fktable_owner"), fk);
            return rows(rs, "PKTABLE_QUALIFIER,PKTABLE_OWNER,PKTABLE_NAME,PKCOLUMN_NAME,FKTABLE_QUALIFIER,FKTABLE_OWNER,"
                + "FKTABLE_NAME,FKCOLUMN_NAME,KEY_SEQ,UPDATE_RULE,DELETE_RULE,FK_NAME,PK_NAME");
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        }
    }

    /** The session's driver connection (SessionContext.getConnection gives one). */
    private static DatabaseMetaData metaData(ConnectionProps props) throws SQLException {
        // props must be the Connection itself; anything else throws ClassCastException, which the
        // callers' SQLException handlers do not catch.
        return ((java.sql.Connection) props).getMetaData();
    }

    /** The parameter of that name, else the one at that position when given by position; null when absent. */
    static String arg(BoundParam[] args, int position, String name) {
        // A match by name wins, case ignored. Every parameter's name must be non-null, "" for one
        // given by position.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i].name.equalsIgnoreCase(name)) {
                return args[i].value == null ? null : args[i].value.toString();
            }
        }
        // Position counts from 0 over all parameters. A parameter there that has a name, one past
        // the end, or a NULL value gives null. E.g. ("t1", @table_owner="dbo") gives "t1" for
        // position 0 and "dbo" by name.
        if (args == null || position >= args.length || args[position].name.length() > 0 || args[position].value == null) {
            return null;
        }
        return args[position].value.toString();
    }

    /** A LIKE pattern with SQL Server's escapes ([_] for a literal _, as jTDS sends them) in the driver's (\_). */
    private static String pattern(String p) {
        // Any single bracketed character is unescaped: "my[_]t" gives "my\_t", "[%]" gives "\%".
        // "[ab]" stays as it is.
        return p == null ? null : p.replaceAll("\\[(.)\\]", "\\\\$1");
    }

    /** The qualifier parameter, else the database the call was made in. */
    private static String catalog(BoundParam[] args, int position, String name, ResultSetRef ref) {
        String catalog = arg(args, position, name);
        return catalog != null ? catalog : ref.database;
    }

    private static Vector row(Object... values) {
        return new Vector(java.util.Arrays.asList(values));
    }

    /**
     * The rows of a driver result. Spec lists the columns sent, comma-separated: NAME takes the
     * result's column at the same place, NAME=n its column n, NAME=#n the TDS type code of the
     * java.sql.Types code in column n, NAME=- nothing (NULL). A null spec sends every column under
     * its label. The result is read whole and closed.
     */
    static ValueSource rows(ResultSet rs, String spec) throws DataException {
        try {
            ResultSetMetaData md = rs.getMetaData();
            // With a null spec every name is null, so each column goes under its label from the
            // same place.
            String[] names = spec == null ? new String[md.getColumnCount()] : spec.split(",");
            int[] from = new int[names.length];
            int[] types = new int[names.length];
            Vector meta = new Vector();
            for (int i = 0; i < names.length; i++) {
                String name = names[i] == null ? md.getColumnLabel(i + 1) : names[i];
                int eq = name.indexOf('=');
                // Without '=', the column at the same place: the third name reads column 3.
                String source = eq < 0 ? "" + (i + 1) : name.substring(eq + 1);
                ColumnInfo c = new ColumnInfo();
                c.name = eq < 0 ? name : name.substring(0, eq);
                if (source.equals("-")) {
                    describe(c, Types.VARCHAR, 128);
                } else if (source.startsWith("#")) {
                    // from[i] < 0 marks a type-code column, 0 a NULL column; result columns count
                    // from 1, so neither clashes with a real one.
                    from[i] = -Integer.parseInt(source.substring(1));
                    describe(c, Types.SMALLINT, 5);
                } else {
                    from[i] = Integer.parseInt(source);
                    describe(c, md.getColumnType(from[i]), md.getPrecision(from[i]));
                }
                // Masked to the unsigned code that value switches on.
                types[i] = c.tdsType & 0xFF;
                meta.add(ColumnMetadataCursor.toEntry(c));
            }
            Vector data = new Vector();
            while (rs.next()) {
                Vector row = new Vector();
                for (int i = 0; i < names.length; i++) {
                    // E.g. with SS_DATA_TYPE=#5 and DATA_TYPE 4 (INTEGER), the value sent is
                    // tdsType(4), the INTN code.
                    row.add(from[i] == 0 ? null : from[i] < 0 ? Long.valueOf(tdsType(rs.getInt(-from[i]))) : value(rs, from[i], types[i]));
                }
                data.add(row);
            }
            // Read whole first, so the cursor returned holds no driver result.
            rs.close();
            return new ColumnMetadataCursor(meta, data);
        } catch (SQLException e) {
            throw new DataException(16, e.getMessage());
        } catch (CodedException e) {
            throw new DataException(e.getCode(), e.getMessage());
        }
    }

    /** Rows made by the daemon, in columns of the given java.sql.Types and names. */
    static ValueSource cursor(int[] sqlTypes, String[] names, Vector rows) throws DataException {
        try {
            Vector meta = new Vector();
            for (int i = 0; i < names.length; i++) {
                ColumnInfo c = new ColumnInfo();
                c.name = names[i];
                // Text columns made here are 255 wide; numbers, booleans and dates take their own
                // size.
                describe(c, sqlTypes[i], 255);
                meta.add(ColumnMetadataCursor.toEntry(c));
            }
            return new ColumnMetadataCursor(meta, rows);
        } catch (CodedException e) {
            throw new DataException(e.getCode(), e.getMessage());
        }
    }

    /**
     * The TDS type a column of the java.sql.Types type is sent in: whole numbers as INTN, floating
     * point as FLTN, booleans as BITN, dates and times as DATETIMN, the rest (decimals too, which
     * keep their digits) as NVARCHAR text of the column's precision.
     */
    static void describe(ColumnInfo c, int sqlType, int precision) {
        c.nullable = true;
        c.readOnly = true;
        // TINYINT widens to a 2-byte INTN and REAL to an 8-byte FLTN. DECIMAL and NUMERIC fall to
        // text, so no digits are lost.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                c.tdsType = (byte) PacketWriter.BITN;
                c.size = 1;
                break;
            case Types.TINYINT:
            case Types.SMALLINT:
                c.tdsType = (byte) PacketWriter.INTN;
                c.size = 2;
                break;
            case Types.INTEGER:
                c.tdsType = (byte) PacketWriter.INTN;
                c.size = 4;
                break;
            case Types.BIGINT:
                c.tdsType = (byte) PacketWriter.INTN;
                c.size = 8;
                break;
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                c.tdsType = (byte) PacketWriter.FLTN;
                c.size = 8;
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                c.tdsType = (byte) PacketWriter.DATETIMN;
                c.size = 8;
                break;
            default:
                c.tdsType = (byte) PacketWriter.NVARCHAR;
                c.size = precision;
        }
        // precision mirrors size: 4 for INTEGER, the given precision for text.
        c.precision = c.size;
    }

    /** The TDS type code the daemon sends a column of the java.sql.Types type in. */
    static int tdsType(int sqlType) {
        ColumnInfo c = new ColumnInfo();
        // Precision 0 does no harm; only the type code is read.
        describe(c, sqlType, 0);
        return c.tdsType & 0xFF;
    }

    /** The value of column i as its TDS type wants it; null for NULL. */
    static Object value(ResultSet rs, int i, int tdsType) throws SQLException {
        Object v;
        // getLong, getDouble and getBoolean return 0 or false for NULL, so wasNull after the read
        // decides.
        switch (tdsType) {
            case PacketWriter.INTN:
                v = Long.valueOf(rs.getLong(i));
                break;
            case PacketWriter.FLTN:
                v = Double.valueOf(rs.getDouble(i));
                break;
            case PacketWriter.BITN:
                v = Boolean.valueOf(rs.getBoolean(i));
                break;
            case PacketWriter.DATETIMN:
                v = rs.getTimestamp(i);
                break;
            default:
                v = rs.getString(i);
        }
        return rs.wasNull() ? null : v;
    }
}
