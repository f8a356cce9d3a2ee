package ZalriVia;

import java.util.Vector;

/**
 * An OData 3 association of a $metadata document: its ends and referential constraint.
 */
class Association {

    String name;

    /**
     * Starts empty rather than null, so ends can be added directly.
     */
    Vector ends = new Vector();

    ReferentialConstraint constraint = new ReferentialConstraint();
}
