package ZalriVia;

import java.util.Vector;

/**
 * An entity type of a $metadata document: its keys ("Namespace.Property"), properties and
 * navigation properties.
 */
class EntityType {

    String baseType;

    String name;

    String namespace;

    /**
     * Raw Vectors: keys and properties hold untyped elements, unlike navigation properties.
     */
    Vector keys = new Vector();

    Vector properties = new Vector();

    Vector<NavigationProperty> navigationProperties = new Vector<NavigationProperty>();
}
