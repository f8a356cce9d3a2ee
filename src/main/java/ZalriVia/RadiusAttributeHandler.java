package ZalriVia;

/**
 * A RADIUS attribute: adds nothing to AttributeBase.
 */
class RadiusAttributeHandler extends AttributeBase {
   RadiusAttributeHandler(int type) {
      super(type);
   }
}
