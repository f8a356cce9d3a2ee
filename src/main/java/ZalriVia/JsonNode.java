package ZalriVia;

import java.util.Vector;

/**
 * A value of the tree JsonReader builds: named by its member name ("json" for the top value, ""
 * for an array item), with the members or items as children and, for a string, number, true,
 * false or null, the raw token as text (strings keep their quotes and escapes).
 */
public class JsonNode extends XPathNode {

    JsonNode(XPathNode parent, String name, int start, int line) {
        super(parent, new NodeName(name, "", "", name), new Vector(), new Vector(), start, line);
    }

    /** The raw token of a scalar value; "" for an object or an array. */
    public String getValue() {
        return getText();
    }

    /** An array item's step is "[n]" (its position, from 1), as paths select it. */
    @Override
    public String getPath() {
        // Named members and the top value keep the usual step. Only unnamed array items take the
        // positional form, so the second item of "results" gives ".../results/[2]".
        if (getName().length() > 0 || getParent() == null) {
            return super.getPath();
        }
        return getParent().getPath() + "/[" + (getParent().getChildren().indexOf(this) + 1) + "]";
    }
}
