package ZalriVia;

/**
 * Writes names into SQL text: a name that is not a plain identifier is put in brackets.
 */
public class SqlFormatter {

    public String formatName(String name) {
        // Examples: order_id stays bare; 2nd becomes [2nd]; my]col becomes [my]]col], the bracket
        // doubled so it cannot close the name early.
        return name.matches("[A-Za-z_][A-Za-z0-9_]*") ? name : "[" + name.replace("]", "]]") + "]";
    }
}
