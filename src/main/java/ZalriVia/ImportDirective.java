/*
 * Parses and runs the rsb:import element. The constructor validates the element and turns its lib,
 * ns and prefix attributes into expressions, rejecting unknown attributes and invalid
 * combinations. process evaluates those expressions against a runtime context and registers the
 * result with the context's imports.
 */
package ZalriVia;

import java.util.Enumeration;

/**
 * ImportDirective processes the rsb:import directive, which imports a library
 * with an optional namespace and prefix.
 *
 */
class ImportDirective implements ElementHandler {
    private Expression lib;
    private Expression ns;
    private Expression prefix;
    protected ParseContext parseContext;

    public ImportDirective(ParseContext context) throws ParseException {
        this.parseContext = context;
        Validator.validate(context.getElement());

        int count = 0;
        Enumeration attrs = this.parseContext.attributes.elements();
        while (attrs.hasMoreElements()) {
            Attribute attr = (Attribute) attrs.nextElement();
            String name = attr.getName();
            String value = attr.getValue();
            // Attribute names match case-insensitively, and any other name fails the parse. A
            // repeated attribute replaces the earlier expression.
            if (name.equalsIgnoreCase("lib")) {
                this.lib = new Expression(value, this.parseContext);
            } else if (name.equalsIgnoreCase("prefix")) {
                this.prefix = new Expression(value, this.parseContext);
            } else if (name.equalsIgnoreCase("ns")) {
                this.ns = new Expression(value, this.parseContext);
            } else {
                throw new ParseException("rsb:import", "Unknown attribute " + name + ".", this.parseContext);
            }
            count++;
        }

        // lib is always required. prefix requires ns, but ns may appear without prefix.
        if (this.lib == null) {
            throw new ParseException("rsb:import", "Attribute 'lib' must be specified for rsb:import.", this.parseContext);
        }

        if (this.prefix != null && this.ns == null) {
            throw new ParseException("rsb:import", "Attribute 'ns' must be specified with the 'prefix' attribute in rsb:import.", this.parseContext);
        }
    }

    public void process(RuntimeContext ctx) throws ODataException {
        // Expressions are evaluated at run time, not parse time. An absent ns or prefix is passed
        // as null.
        ctx.getImports().addImport(this.lib.evaluate(ctx), this.ns != null ? this.ns.evaluate(ctx) : null, this.prefix != null ? this.prefix.evaluate(ctx) : null);
    }
}
