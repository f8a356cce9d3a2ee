package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Base of the operations on a table of the OData service: binds the operation's input (query),
 * the request it sends (request, with the service URL and sign-in cookies of the input) and the
 * context its rows go to (output), and gives the service's tables with their columns.
 */
public abstract class TableMetadata {

    /** The operation's input: table, limit, offset and the builder's OData options. */
    protected DataRow query;

    /** The values of the request the operation sends. */
    protected DataRow request;

    protected ServiceContext output;

    /**
     * The operation's request starts with only the context's url and cookies; query is the
     * context's own input, not a copy.
     */
    protected void init(ServiceContext context) {
        query = context.getInput();
        output = context;
        request = new NodeRow();
        request.set("url", context.getProperty("url"));
        request.set("cookies", context.getProperty("cookies"));
    }

    /** The entity set of the input's table (its name as the service spells it, if it has it). */
    public String getTableName(ServiceContext context) throws ODataException {
        String table = context.getProperty("table");
        // Upper-cased because loadTables keys its tables by upper-case name, so the lookup ignores
        // the input's case.
        Vector columns = (Vector) loadTables(context).get(table.toUpperCase());
        // A table the service does not list, or one with no properties, keeps the name as given.
        return columns == null || columns.isEmpty() ? table : ((DataRow) columns.get(0)).get("TABLE_NAME");
    }

    /**
     * The service's tables, read from its service document and $metadata once per context:
     * upper-case table name to a Vector of one DataRow per column, keyed as the query builders
     * read them: ColumnName (the property name with _xHHHH_ escapes decoded), other:int_ColumnName
     * (the property name), other:DataSourceDataType (its Edm type), other:iscollection, values
     * (an enumeration's member values), ISKEY, NULLABLE, TABLE_NAME (the entity set),
     * other:entityname and other:schemanamespace (the entity type, for writes); the first row also
     * other:detected_odata_version and, for navigation properties, navtables, navtargets and
     * naviscollection (comma-separated).
     */
    public Hashtable loadTables(ServiceContext context) throws ODataException {
        // Read once per context: later calls return the same Hashtable without asking the service
        // again.
        if (context.tables != null) {
            return context.tables;
        }
        DataRow settings = new NodeRow();
        settings.set("url", context.getProperty("url"));
        settings.set("cookies", context.getProperty("cookies"));
        ServiceContext read = new ServiceContext(context, settings);
        AbstractWriter writer = new AbstractWriter(read);
        writer.fetchServiceDocument();
        Vector sets = new Vector();
        for (int i = 0; i < read.getRows().size(); i++) {
            DataRow entry = (DataRow) read.getRows().get(i);
            if ("EntitySet".equals(entry.get("kind"))) {
                sets.add(entry.get("name"));
            }
        }
        // The service document's rows are dropped, so the loop below sees only the $metadata rows.
        read.getRows().clear();
        writer.fetchMetadata(true);
        Hashtable tables = new Hashtable();
        for (int i = 0; i < read.getRows().size(); i++) {
            NodeRow set = (NodeRow) read.getRows().get(i);
            // Only entity sets the service document lists become tables.
            if (!sets.contains(set.get("entityset"))) {
                continue;
            }
            XmlNode n = set.getNode();
            Vector columns = new Vector();
            // XmlNode values are numbered from 1.
            for (int c = 1; c <= n.count("property_name"); c++) {
                DataRow column = new DefaultEntry();
                column.put("ColumnName", StringUtils.toColumnName(n.getValue("property_name", c)));
                column.put("other:int_ColumnName", n.getValue("property_name", c));
                column.put("other:DataSourceDataType", n.getValue("property_type", c));
                column.put("other:iscollection", n.getValue("property_iscollection", c));
                column.put("values", n.getValue("property_values", c));
                column.put("ISKEY", n.getValue("property_iskey", c));
                column.put("NULLABLE", n.getValue("property_nullable", c));
                column.put("TABLE_NAME", set.get("entityset"));
                column.put("other:entityname", set.get("entityname"));
                column.put("other:schemanamespace", set.get("schemanamespace"));
                columns.add(column);
            }
            // An entity set with no properties maps to an empty Vector, with no row to carry the
            // version or navigation lists.
            if (!columns.isEmpty()) {
                DataRow first = (DataRow) columns.get(0);
                first.put("other:detected_odata_version", set.get("odataversion"));
                first.put("navtables", join(n, "navigationproperty_name"));
                first.put("navtargets", join(n, "navigationproperty_entityset"));
                first.put("naviscollection", join(n, "navigationproperty_iscollection"));
            }
            // A later set whose name differs only in case replaces the earlier one.
            tables.put(set.get("entityset").toUpperCase(), columns);
        }
        // Cached only after both reads succeed; a thrown ODataException leaves it unset, so the
        // next call reads again.
        context.tables = tables;
        return tables;
    }

    /**
     * Comma-separated values of name, numbered from 1, such as "Orders,Customer"; "" when there
     * are none.
     */
    private static String join(XmlNode node, String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= node.count(name); i++) {
            sb.append(i > 1 ? "," : "").append(node.getValue(name, i));
        }
        return sb.toString();
    }
}
