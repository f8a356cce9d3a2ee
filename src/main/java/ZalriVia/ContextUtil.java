package ZalriVia;

import java.util.Vector;

/**
 * Helpers of the call engine: operation paths and the transform of output records.
 */
public class ContextUtil {

    /** The path of name in the scope on top of the context's scope stack (see resolvePath(String, String)). */
    public static String resolvePath(ExecutionContext context, String name) {
        return resolvePath((String) context.scopeStack.peek(), name);
    }

    /** A name starting with '/' is a path already; any other is taken within the scope. */
    public static String resolvePath(String scope, String name) {
        if (name.startsWith("/")) {
            return name;
        }
        // Both "/a" and "/a/" with "b" give "/a/b".
        return scope.endsWith("/") ? scope + name : scope + "/" + name;
    }

    /**
     * A copy of the record for writers that take one value per name: with flatten, a name that
     * holds several values gives name#1, name#2... (one value each); other names are copied as
     * they are.
     */
    public static XmlNode transform(XmlNode record, boolean flatten) {
        XmlNode out = new XmlNode();
        Vector names = record.getNames();
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.get(i);
            int n = record.count(name);
            for (int j = 1; j <= n; j++) {
                // Indexes start at 1. A name with two values, "x", gives x#1 and x#2. A single
                // value keeps its name even with flatten.
                out.addValue(flatten && n > 1 ? name + "#" + j : name, record.getValue(name, j));
            }
        }
        return out;
    }
}
