package ZalriVia;

import java.util.Hashtable;

/**
 * An entity set (or a singleton) of a $metadata document, with its navigation bindings (path to
 * target set).
 */
class EntitySet {

    String entityType;

    String name;

    boolean isSingleton;

    /**
     * Keys are navigation paths, values target set names; Hashtable rejects null for either.
     */
    Hashtable navigationBindings = new Hashtable();
}
