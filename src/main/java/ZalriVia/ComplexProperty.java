package ZalriVia;

import java.util.Hashtable;

/**
 * A complex property value an entry sends: its name, type and member properties (EntityProperty
 * by name).
 */
class ComplexProperty {

    String name;

    String namespace;

    /**
     * A Hashtable: a null name or value throws NullPointerException.
     */
    Hashtable properties = new Hashtable();
}
