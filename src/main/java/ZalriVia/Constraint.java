package ZalriVia;

/**
 * An OData 4 referential constraint of a navigation property.
 */
class Constraint {

    /**
     * The property of the dependent entity; referencedProperty names the matching principal
     * property.
     */
    String property;

    String referencedProperty;
}
