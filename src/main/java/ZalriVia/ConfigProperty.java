package ZalriVia;

/**
 * One configuration request, made from "Name" (a get) or "Name=value" (a set) and handed to a
 * component's handleConfig, which matches the name and reads the value in the type it needs.
 */
class ConfigProperty {

    private final String name;

    /** The text after the first '=', untrimmed; null for a get. */
    private final String value;

    public ConfigProperty(String setting) {
        // Splits at the first '=' only, so "Url=a=b" gives the name "Url" and the value "a=b".
        int eq = setting.indexOf('=');
        if (eq < 0) {
            name = setting.trim();
            value = null;
        } else {
            name = setting.substring(0, eq).trim();
            // The value keeps its spaces; getString trims and getRawString does not.
            value = setting.substring(eq + 1);
        }
    }

    /**
     * Whether the request names this setting; names are compared ignoring case, without the
     * index of an indexed setting ("Name[2]").
     */
    public boolean matches(String settingName) {
        int open = name.indexOf('[');
        // Only the part before '[' is compared, so "Size[3]" matches "size".
        return (open < 0 ? name : name.substring(0, open)).equalsIgnoreCase(settingName);
    }

    /** The index of an indexed setting, "Name[2]"; -1 when the name has none. */
    public int getIndex() {
        int open = name.indexOf('[');
        // A name with '[' but no closing ']' counts as having no index.
        if (open < 0 || !name.endsWith("]")) {
            return -1;
        }
        // An index that is not a number makes parseInt throw NumberFormatException, not a 202
        // error.
        return Integer.parseInt(name.substring(open + 1, name.length() - 1).trim());
    }

    /** True for a get ("Name"), false for a set ("Name=value"). */
    public boolean isGet() {
        return value == null;
    }

    /** The value, trimmed. */
    public String getString() {
        return getRawString().trim();
    }

    /** The value exactly as given after the '='. */
    public String getRawString() {
        // A get reads as "", so getInt, getLong or getBoolean on a get throws 202.
        return value == null ? "" : value;
    }

    /** @throws DerException 202 when the value is not a whole number. */
    public int getInt() {
        try {
            return Integer.parseInt(getString());
        } catch (NumberFormatException e) {
            throw invalid("a whole number");
        }
    }

    /** @throws DerException 202 when the value is not a whole number. */
    public long getLong() {
        try {
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            throw invalid("a whole number");
        }
    }

    /** Accepts true/false, yes/no, on/off and 1/0. @throws DerException 202 otherwise. */
    public boolean getBoolean() {
        try {
            return BooleanParser.parse(getString());
        } catch (Exception e) {
            throw invalid("a Boolean");
        }
    }

    private DerException invalid(String kind) {
        return new DerException(202, "Invalid value for " + name + ": '" + getRawString() + "' is not " + kind + ".");
    }
}
