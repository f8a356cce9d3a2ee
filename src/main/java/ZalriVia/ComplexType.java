package ZalriVia;

import java.util.Vector;

/**
 * A complex type of a $metadata document.
 */
class ComplexType {

    String name;

    String baseType;

    String namespace;

    /**
     * Keeps the properties in the order they are added.
     */
    Vector properties = new Vector();
}
