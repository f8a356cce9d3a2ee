package ZalriVia;

/**
 * A property of an entity or complex type of a $metadata document; the attributes other than
 * Name, Type, Nullable, Unicode and MaxLength as comma-separated names and values.
 */
class Property {

    String name;

    String type;

    String nullable;

    String unicode;

    String maxLength;

    String required;

    boolean isCollection;

    /**
     * Comma-separated, kept in step with otherAttrValues; empty when the property has no other
     * attributes.
     */
    String otherAttrNames = "";

    String otherAttrValues = "";
}
