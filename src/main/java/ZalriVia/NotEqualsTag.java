/*
 * Parses the attributes of a notequals tag into expressions for attr, value and item plus a raw
 * action string, rejecting any unknown attribute name and requiring both attr and value.
 */
package ZalriVia;

import java.util.Enumeration;

class NotEqualsTag extends AbstractTag {
    public NotEqualsTag(ParseContext ctx) throws ParseException {
        context = ctx;
        body = null;
        String name;

        int i = 0;
        // Names match case-insensitively; a repeated name overwrites the earlier setting, and the
        // first unknown name stops parsing with a ParseException.
        for (Enumeration myenum = context.attributes.elements(); myenum.hasMoreElements(); i++) {
            Attribute attrib = (Attribute)myenum.nextElement();
            name = attrib.getName();
            String val = attrib.getValue();

            if (name.equalsIgnoreCase("attr")) {
                // Each expression is built against the same parse context as the tag.
                this.attrExpr = new Expression(val, context);
            } else if (name.equalsIgnoreCase("value")) {
                this.valueExpr = new Expression(val, context);
            } else if (name.equalsIgnoreCase("item")) {
                this.itemExpr = new Expression(val, context);
            } else if (name.equalsIgnoreCase("action")) {
                this.action = val;
            } else {
                throw new ParseException("rsb:notequals", "Unknown attribute " + name + ".", context);
            }
        }

        this.tagName = "notequals";

        // Checked after the loop so attribute order does not matter; item and action stay
        // optional.
        if (this.attrExpr == null || this.valueExpr == null) {
            throw new ParseException("rsb:notequals", "Attribute \'attr\' and \'value\' must be specified for rsb:notequal.", context);
        }
    }
}
