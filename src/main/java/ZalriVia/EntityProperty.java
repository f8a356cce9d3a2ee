package ZalriVia;

/**
 * A property value an entry sends: name, Edm type and value.
 */
class EntityProperty {

    String name;

    String type;

    /**
     * The value is kept as text; the Edm type says how to read it.
     */
    String value;
}
