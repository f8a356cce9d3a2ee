package ZalriVia;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * A DataRow kept in an XmlNode, so a name may hold several values: put with a name ending in '#'
 * adds a value to the name without the '#' ("properties:Name#" to "properties:Name"), any other
 * put or set makes the value the name's only one, and get gives the first value (a trailing '#'
 * is ignored there too). Writes go through to the node.
 */
public class NodeRow implements DataRow {

    private final XmlNode node;

    /**
     * When true, setValues first clears every value of the node.
     */
    private boolean overwrite;

    /**
     * Column name to its position in the vector given to setValues.
     */
    private HashMap<String, Integer> columns = new HashMap<String, Integer>();

    public NodeRow() {
        this(new XmlNode());
    }

    public NodeRow(XmlNode node) {
        this.node = node;
    }

    public XmlNode getNode() {
        return node;
    }

    private static String base(String name) {
        return name.endsWith("#") ? name.substring(0, name.length() - 1) : name;
    }

    public String get(String name) {
        return node.getAttribute(base(name));
    }

    public String getValue(String name) {
        return get(name);
    }

    public void set(String name, String value) {
        // Sets the single value even for a name ending in '#'; only put adds values.
        node.setValue(base(name), value);
    }

    public void put(String name, String value) {
        if (name.endsWith("#")) {
            node.addValue(base(name), value);
        } else {
            node.setValue(name, value);
        }
    }

    public String[] getNames() {
        Vector names = node.getNames();
        return (String[]) names.toArray(new String[names.size()]);
    }

    /** Adds every value of row, all the values of a name from a NodeRow. */
    public void putAll(DataRow row) {
        String[] names = row.getNames();
        for (int i = 0; i < names.length; i++) {
            // From a NodeRow every value of a name is copied, counted from 1; from another DataRow
            // only the value get returns.
            if (row instanceof NodeRow) {
                XmlNode from = ((NodeRow) row).node;
                for (int j = 1; j <= from.count(names[i]); j++) {
                    // Adds, so values the name already holds stay and the copied ones follow.
                    node.addValue(names[i], from.getValue(names[i], j));
                }
            } else {
                node.addValue(names[i], row.get(names[i]));
            }
        }
    }

    public int indexOf(String name) {
        Vector names = node.getNames();
        for (int i = 0; i < names.size(); i++) {
            // Compared ignoring case and without a trailing '#'; the result is the position in
            // getNames.
            if (((String) names.get(i)).equalsIgnoreCase(base(name))) {
                return i;
            }
        }
        return -1;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setColumns(HashMap<String, Integer> columns) {
        this.columns = columns;
    }

    /** Without overwrite the values are added to those the names hold. */
    public void setValues(Vector values) {
        if (overwrite) {
            node.clearValues();
        }
        // Values are added in column position order, whatever the HashMap's order; of two names
        // with the same position only one is kept.
        TreeMap<Integer, String> byPosition = new TreeMap<Integer, String>();
        for (Iterator<Map.Entry<String, Integer>> it = columns.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Integer> e = it.next();
            byPosition.put(e.getValue(), e.getKey());
        }
        for (Iterator<Map.Entry<Integer, String>> it = byPosition.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, String> e = it.next();
            // A position past the end of values adds a null value for that name.
            Object v = e.getKey().intValue() < values.size() ? values.get(e.getKey().intValue()) : null;
            node.addValue(e.getValue(), v == null ? null : v.toString());
        }
    }

    /** A row with its own node holding the same values. */
    public NodeRow copy() {
        NodeRow row = new NodeRow();
        row.putAll(this);
        return row;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        String[] names = getNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i > 0 ? ", " : "").append(names[i]).append('=');
            // Several values of a name are joined with '|', as in {a=1|2, b=x}.
            for (int j = 1; j <= node.count(names[i]); j++) {
                sb.append(j > 1 ? "|" : "").append(node.getValue(names[i], j));
            }
        }
        return sb.append('}').toString();
    }
}
