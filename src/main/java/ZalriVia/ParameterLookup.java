/*
 * Splits a connection string into a table of option names and their values, reading the text once
 * with index i. Each pass reads a name up to '=', then takes either a quoted value, in which a
 * doubled quote stands for one quote, or a plain value up to the next ';'.
 */
package ZalriVia;

import java.util.Hashtable;

/**
 * Reads connection strings: name=value pairs separated by ';'. A value may be quoted with ' or ",
 * and then holds ';' and the quote doubled.
 */
public class ParameterLookup {

    public static Hashtable parseOptions(String text) throws Exception {
        Hashtable<String, String> options = new Hashtable<String, String>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            int eq = text.indexOf('=', i);
            int semi = text.indexOf(';', i);
            // Here no '=' comes before the next ';'. A blank segment, such as the empty one in
            // "a=1;;b=2", is skipped; any other segment is a name without a value and fails.
            if (eq < 0 || (semi >= 0 && semi < eq)) {
                String rest = (semi < 0 ? text.substring(i) : text.substring(i, semi)).trim();
                if (rest.length() > 0) {
                    throw new Exception("The connection option '" + rest + "' has no value.");
                }
                i = semi < 0 ? n : semi + 1;
                continue;
            }
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            while (i < n && text.charAt(i) == ' ') {
                i++;
            }
            StringBuilder value = new StringBuilder();
            // Only spaces were skipped before this check, so a value that starts with a tab is
            // read as plain text, quotes included.
            if (i < n && (text.charAt(i) == '"' || text.charAt(i) == '\'')) {
                char quote = text.charAt(i++);
                while (true) {
                    if (i >= n) {
                        throw new Exception("The value of the connection option '" + name + "' has no closing quote.");
                    }
                    char c = text.charAt(i++);
                    // Example: 'x''y' gives x'y. The second quote is consumed here so that it does
                    // not close the value.
                    if (c == quote && i < n && text.charAt(i) == quote) {
                        value.append(quote);
                        i++;
                    } else if (c == quote) {
                        break;
                    } else {
                        value.append(c);
                    }
                }
                // Any text between the closing quote and the next ';' is dropped.
                semi = text.indexOf(';', i);
                i = semi < 0 ? n : semi + 1;
            } else {
                semi = text.indexOf(';', i);
                value.append(semi < 0 ? text.substring(i) : text.substring(i, semi));
                i = semi < 0 ? n : semi + 1;
            }
            // If a name appears twice, the later value replaces the earlier one; keys keep their
            // case.
            options.put(name, value.toString().trim());
        }
        return options;
    }

    /** The parameter of that name (any case), or null. */
    public static ParameterValue find(java.util.List<ParameterValue> parameters, String name) {
        // The first match in list order wins, and entries with a null name are skipped.
        for (ParameterValue p : parameters) {
            if (p.name != null && p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }
}
