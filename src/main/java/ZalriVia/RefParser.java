package ZalriVia;

/**
 * The text of a reference to a procedure, as a request names it: up to three dot-separated
 * parts, each plain or in [brackets] or "quotes".
 */
class RefParser {

    private final String text;

    public RefParser(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Splits a reference into database, schema and name: {@code db.owner.name}, {@code db..name},
     * {@code owner.name} or {@code name}. Throws on an empty name or more than three parts.
     */
    public static ResultSetRef parse(String text) throws Exception {
        java.util.Vector<String> parts = new java.util.Vector<String>();
        StringBuilder part = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '[' || c == '"') {
                // Text up to the matching ] or " is taken as it stands, dots included: "[a.b].c"
                // gives schema "a.b" and name "c".
                int end = text.indexOf(c == '[' ? ']' : '"', i + 1);
                if (end < 0) {
                    throw new Exception("The name " + text + " has no closing " + (c == '[' ? "]" : "quote") + ".");
                }
                part.append(text, i + 1, end);
                i = end;
            } else if (c == '.') {
                // Parts are trimmed; an empty middle part, as in db..name, gives an empty schema,
                // not null.
                parts.add(part.toString().trim());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString().trim());
        // Only the last part must be non-empty; leading empty parts are accepted.
        if (parts.size() > 3 || parts.lastElement().length() == 0) {
            throw new Exception("The name " + text + " is not a procedure name.");
        }
        ResultSetRef ref = new ResultSetRef();
        ref.functionName = parts.lastElement();
        // "db.owner.name" gives database db and schema owner; "owner.name" leaves database null;
        // "name" leaves both null.
        ref.schema = parts.size() > 1 ? parts.get(parts.size() - 2) : null;
        ref.database = parts.size() > 2 ? parts.get(0) : null;
        return ref;
    }
}
