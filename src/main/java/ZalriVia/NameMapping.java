package ZalriVia;

/**
 * A namespace declaration of an element: the prefix ("" for the default namespace) and its URI.
 */
class NameMapping {

    private final String prefix;

    private final String uri;

    /**
     * Both values are fixed at creation.
     */
    NameMapping(String prefix, String uri) {
        this.prefix = prefix;
        this.uri = uri;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getUri() {
        return uri;
    }
}
