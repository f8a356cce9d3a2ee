package ZalriVia;

import java.util.Hashtable;

/**
 * A claim read from a SAML assertion: its type (a URI), value, value type, issuer and original
 * issuer, and named properties (such as the NameID format).
 */
public class Claim {

    private final String type;

    private final String value;

    private final String valueType;

    private final String issuer;

    private final String originalIssuer;

    /**
     * A Hashtable: a null name or value throws NullPointerException.
     */
    private final Hashtable properties = new Hashtable();

    /**
     * All values are stored as given. None is checked, and any may be null.
     */
    public Claim(String type, String value, String valueType, String issuer, String originalIssuer) {
        this.type = type;
        this.value = value;
        this.valueType = valueType;
        this.issuer = issuer;
        this.originalIssuer = originalIssuer;
    }

    public void addProperty(String name, String value) {
        // A second value under the same name replaces the first.
        properties.put(name, value);
    }

    /** The value of a property, or null. */
    public String getProperty(String name) {
        return (String) properties.get(name);
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public String getValueType() {
        return valueType;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getOriginalIssuer() {
        return originalIssuer;
    }
}
