package ZalriVia;

/**
 * An end of an OData 3 association.
 */
class End {

    /**
     * Kept as the metadata's text; nothing here parses or checks it.
     */
    String multiplicity;

    String role;

    String type;
}
