/*
 * Builds the per-column metadata tables that ListMetaData reads, with one Hashtable<String,
 * String> per column in the columns list. Each constructor gathers the column definitions it has
 * and hands them to build. build calls describe once per column. describe takes each key from the
 * matching definition when it holds a non-empty value, and otherwise from the Column or a fixed
 * default. unwrap and isWrapperFor answer for this object alone.
 */
package ZalriVia;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

/**
 * Base of result metadata: one Hashtable per column, every key ListMetaData reads filled. The
 * columns come from Column objects, from column definitions (DataRows keyed like these tables,
 * as the metadata of a table gives them), or from both: then each Column picks its definition by
 * name.
 */
public abstract class MetaDataBase {

    /**
     * Column order follows fields, or the order of the definitions when fields is null.
     */
    protected List<Hashtable> columns = new ArrayList<Hashtable>();

    public MetaDataBase(Column[] fields, Session conn) {
        // With no definitions, every key comes from the Column or its default.
        build(fields, null, null);
    }

    /** The definitions are grouped by table name; with no TableRef every group is used, by name. */
    public MetaDataBase(Column[] fields, Hashtable<String, List<DataRow>> groups, TableRef tr, Session conn) throws Exception {
        // If groups has no entry for tr.name, definitions becomes null, and build then treats
        // every column as undefined.
        List<DataRow> definitions = new ArrayList<DataRow>();
        if (tr != null) {
            definitions = groups.get(tr.name);
        } else if (groups != null) {
            List<String> names = new ArrayList<String>(groups.keySet());
            // Hashtable key order is unspecified, so the table names are sorted to keep the column
            // order stable, for example ORDERS before USERS.
            Collections.sort(names);
            for (String name : names) {
                definitions.addAll(groups.get(name));
            }
        }
        build(fields, definitions, tr);
    }

    public MetaDataBase(Column[] fields, List<DataRow> rows, Session conn, TableRef tr) throws Exception {
        build(fields, rows, tr);
    }

    private void build(Column[] fields, List<DataRow> definitions, TableRef tr) {
        if (fields == null) {
            // With no Column objects, each definition becomes one column, in list order.
            for (int i = 0; definitions != null && i < definitions.size(); i++) {
                columns.add(describe(null, definitions.get(i), tr));
            }
            return;
        }
        for (Column field : fields) {
            DataRow definition = null;
            // A case-insensitive name match is used, and the first matching definition wins if
            // names repeat. A field with no match gets null, so it is described by defaults only.
            for (int i = 0; definitions != null && i < definitions.size() && definition == null; i++) {
                if (field.name.equalsIgnoreCase(definitions.get(i).get("COLUMN_NAME"))) {
                    definition = definitions.get(i);
                }
            }
            columns.add(describe(field, definition, tr));
        }
    }

    private static Hashtable<String, String> describe(Column field, DataRow definition, TableRef tr) {
        Hashtable<String, String> c = new Hashtable<String, String>();
        c.put("COLUMN_NAME", value(definition, "COLUMN_NAME", field == null ? "" : field.name));
        // DATA_TYPE must parse as an int, or a NumberFormatException escapes.
        int type = Integer.parseInt(value(definition, "DATA_TYPE", "" + (field == null ? Types.VARCHAR : field.sqlType)));
        c.put("DATA_TYPE", "" + type);
        String typeName = value(definition, "TYPE_NAME", null);
        // For a field with sqlType 4 and no TYPE_NAME, this gives "INTEGER". An unknown type code
        // makes JDBCType.valueOf throw IllegalArgumentException.
        c.put("TYPE_NAME", typeName != null ? typeName : JDBCType.valueOf(type).getName());
        String size = value(definition, "COLUMN_SIZE", "" + (field == null ? 2000 : field.size));
        c.put("COLUMN_SIZE", size);
        c.put("NUMERICPRECISION", value(definition, "NUMERICPRECISION", size));
        // The scale falls back from DECIMAL_DIGITS to NUMERICSCALE and then to "0".
        c.put("DECIMAL_DIGITS", value(definition, "DECIMAL_DIGITS", value(definition, "NUMERICSCALE", "0")));
        c.put("TABLE_CAT", value(definition, "TABLE_CAT", tr == null ? "" : tr.catalog));
        c.put("TABLE_SCHEM", value(definition, "TABLE_SCHEM", tr == null ? "" : tr.schema));
        c.put("TABLE_NAME", value(definition, "TABLE_NAME", tr == null ? "" : tr.name));
        // Definitions give NULLABLE as a JDBC nullability code or as a Boolean.
        String nullable = value(definition, "NULLABLE", "1");
        try {
            nullable = "" + (BooleanParser.parse(nullable) ? 1 : 0);
        } catch (Exception e) {
            // a nullability code other than 0 and 1: kept
        }
        c.put("NULLABLE", nullable);
        c.put("ISREADONLY", value(definition, "ISREADONLY", "false"));
        c.put("ISKEY", value(definition, "ISKEY", "false"));
        c.put("IsAutoIncrement", value(definition, "IsAutoIncrement", "false"));
        return c;
    }

    private static String value(DataRow definition, String name, String defaultValue) {
        String v = definition == null ? null : definition.get(name);
        // A null or empty entry counts as missing, so it never overrides the default.
        return StringUtils.isNullOrEmpty(v) ? defaultValue : v;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new JdbcException("The metadata does not wrap " + iface.getName() + ".");
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
