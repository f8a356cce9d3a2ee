package ZalriVia;

import java.util.Hashtable;

/**
 * An enumeration type of a $metadata document: member name to value.
 */
class EnumType {

    String name;

    String namespace;

    String underlyingType;

    boolean isFlags;

    /**
     * Member name to value; Hashtable rejects null for either.
     */
    Hashtable members = new Hashtable();
}
