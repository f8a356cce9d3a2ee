package ZalriVia;

/**
 * A collection, singleton or function import of a service document.
 */
class WorkspaceEntry {

    String href;

    String name;

    /**
     * Tells a collection, a singleton and a function import apart.
     */
    String kind;
}
