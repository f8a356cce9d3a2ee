package ZalriVia;

import java.util.Vector;

/**
 * The item CallHandler gives and takes: a NodeRow over the engine's record (an XmlNode, where a
 * name holds one value per record, from 0), marked as output when calls may write into it.
 */
public class DataItem extends NodeRow {

    private boolean output;

    public DataItem(XmlNode data) {
        super(data);
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    public boolean isOutput() {
        return output;
    }

    /** Drops the values of the name; "*" drops them all. */
    public void remove(String name) {
        XmlNode node = getNode();
        XmlNode kept = new XmlNode();
        Vector names = node.getNames();
        for (int i = 0; i < names.size(); i++) {
            String n = (String) names.get(i);
            // Matching ignores case; "*" matches every name.
            if (name.equals("*") || n.equalsIgnoreCase(name)) {
                continue;
            }
            // The node counts values from 1.
            for (int j = 1; j <= node.count(n); j++) {
                kept.addValue(n, node.getValue(n, j));
            }
        }
        // Rebuilt from the kept values, after clearing the node through putAll.
        node.clearValues();
        putAll(new NodeRow(kept));
    }

    /** The value of the name in the given record (from 0); null when there is none. */
    public String getStringAt(String name, int record) {
        // Record 0 is the node's value 1.
        return getNode().getValue(name, record + 1);
    }

    public int getInt(String name) {
        return StringUtils.toInt(get(name));
    }

    /** Sets the value of the name in the given record (from 0). */
    public void setAt(String name, String value, int record) {
        getNode().setValue(name, value, record);
    }

    /** Makes this item hold the values of the other, and only those. */
    public void copyFrom(DataItem item) {
        // Cleared first, so names the other item lacks are dropped. Passing this item itself
        // leaves it empty.
        getNode().clearValues();
        putAll(item);
    }
}
