package ZalriVia;

/**
 * The ReturnType element of a function import.
 */
class ReturnType {

    /**
     * These mirror the element's EntitySet, EntitySetPath and Type attributes.
     */
    String entitySet;

    String entitySetPath;

    String type;
}
