package ZalriVia;

import java.util.Vector;

/**
 * The referential constraint of an OData 3 association: the principal and dependent roles and
 * their properties, paired by position.
 */
class ReferentialConstraint {

    String principalRole;

    String dependentRole;

    /**
     * Paired with dependentProperties by index: the i-th principal property goes with the i-th
     * dependent one.
     */
    Vector principalProperties = new Vector();

    Vector dependentProperties = new Vector();
}
