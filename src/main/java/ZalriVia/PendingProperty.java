package ZalriVia;

/**
 * A property whose complex type is declared later in the $metadata document: where it is and the
 * type to expand it with.
 */
class PendingProperty {

    /**
     * With propertyIndex, where the property to expand with typeName sits.
     */
    int entityTypeIndex;

    int propertyIndex;

    String typeName;
}
