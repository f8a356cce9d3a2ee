package ZalriVia;

/**
 * An attribute of an element of a document tree: qualified name, prefix, local name and the
 * value with its entity references decoded.
 */
public class XmlAttribute {

    private final String name;

    private final String value;

    private String namespace = "";

    public XmlAttribute(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /** The namespace URI of a prefixed attribute, resolved while parsing; "" for an unprefixed one. */
    public String getNamespace() {
        return namespace;
    }

    /**
     * Set by the parser once the declarations of the start tag and of its ancestors are known.
     */
    void setNamespace(String uri) {
        namespace = uri;
    }

    public String getPrefix() {
        // The part before the first colon: "xml:lang" gives "xml"; "" without a colon.
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    public String getLocalName() {
        // When there is no colon, indexOf gives -1, so the whole name is returned.
        return name.substring(name.indexOf(':') + 1);
    }
}
