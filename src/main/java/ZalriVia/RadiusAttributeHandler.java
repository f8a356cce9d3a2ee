package ZalriVia;

/**
 * Adds nothing to AttributeBase.
 */
class RadiusAttributeHandler extends AttributeBase {
}
