/*
 * Holds a path entry's name, description, prefix and alias, joins prefix and name into a full
 * path, and matches a lookup string case-insensitively against the alias, the name or the full
 * path.
 */
package ZalriVia;

class PathEntry {
    public String name;
    public String description;
    public String prefix;
    public String alias;

    public PathEntry() {
        this.name = "";
        this.description = "";
        this.prefix = "";
        this.alias = "";
    }

    public PathEntry(String name) {
        this.name = name;
        this.description = "";
        this.prefix = "";
        // The one-argument form makes the alias equal to the name.
        this.alias = name;
    }

    public PathEntry(String description, String name, String prefix, String alias) {
        this.name = name;
        this.description = description;
        this.prefix = prefix;
        this.alias = alias;
    }

    public String getFullPath() {
    	String fname = name;

    	// A slash is inserted only between a non-empty prefix and the name: "api" with "x" gives
    	// "api/x", "api/" with "x" gives "api/x", and an empty prefix gives "x".
    	if (prefix.length() > 0 && !prefix.endsWith("/")) {
    		fname = "/" + fname;
    	}

        return prefix + fname;
    }

    public boolean matches(String otherName) {
        // The first two checks return false for null, but the third calls a method on otherName,
        // so a null argument throws NullPointerException.
        return alias.equalsIgnoreCase(otherName) || name.equalsIgnoreCase(otherName) || otherName.equalsIgnoreCase(getFullPath());
    }
}
