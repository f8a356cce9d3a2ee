package ZalriVia;

import java.util.Vector;

/**
 * A navigation property of a $metadata document: OData 4 type, partner and referential
 * constraints, or OData 3 relationship and roles.
 */
class NavigationProperty {

    String name;

    String type;

    /**
     * Kept as the document's text.
     */
    String nullable;

    String partner;

    String toRole;

    String fromRole;

    /**
     * relationship, fromRole and toRole come from OData 3 documents; partner and containsTarget
     * from OData 4.
     */
    String relationship;

    boolean containsTarget;

    Vector<Constraint> constraints = new Vector<Constraint>();
}
