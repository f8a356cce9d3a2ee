package ZalriVia;

/**
 * The name of an element of a document tree: qualified name, namespace URI, prefix and local
 * name (each "" when absent).
 */
class NodeName {

    String name = "";

    String uri = "";

    String prefix = "";

    String localName = "";

    /** The empty name of a root node. */
    NodeName() {
    }

    NodeName(String name, String uri, String prefix, String localName) {
        this.name = name;
        this.uri = uri;
        this.prefix = prefix;
        this.localName = localName;
    }

    /**
     * Tests a name taken from a path step. A step in URI form ("urn:a/item", made by XPathNode
     * from a prefixed step) matches the namespace URI and the local name ("*" for any); a plain
     * step matches the local name, whatever the prefix, or the qualified name.
     */
    boolean matches(String match) {
        int slash = match.lastIndexOf('/');
        if (slash < 0) {
            // A plain step "item" matches the name "p:item" by its local part, or "p:item" as a
            // whole.
            return match.equals(localName) || match.equals(name);
        }
        String local = match.substring(slash + 1);
        // A '/' is added unless present, so the URIs "urn:a" and "urn:a/" both match the step
        // "urn:a/item".
        String ns = uri.endsWith("/") ? uri : uri + "/";
        return ns.equals(match.substring(0, slash + 1)) && (local.equals("*") || local.equals(localName));
    }
}
