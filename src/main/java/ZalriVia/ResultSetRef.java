package ZalriVia;

/**
 * Names a result the daemon serves: a procedure or function name, qualified by the database
 * and the schema (owner) it is called in, as in {@code Datavale..sp_tables}.
 */
public class ResultSetRef {

    /** The database named, or the session's default one once filled in; may be null or empty. */
    public String database;

    /** The schema named; null or empty when none is. */
    public String schema;

    public String functionName;

    /**
     * Tells whether this names the given database, schema and function; a null argument matches
     * anything, and names ignore case.
     */
    public boolean matches(String database, String schema, String functionName) {
        return same(database, this.database) && same(schema, this.schema) && same(functionName, this.functionName);
    }

    private static boolean same(String wanted, String actual) {
        // A null actual counts as "": same("", null) is true, but same("x", null) is false.
        return wanted == null || wanted.equalsIgnoreCase(actual == null ? "" : actual);
    }
}
