package ZalriVia;

import java.util.Vector;

/**
 * A conditional keyword: it compares an attribute of an item with a value and, when the condition
 * of its kind (tagName) holds, runs its body or does its action. The only action is "break", which
 * ends the template's run.
 */
abstract class AbstractTag implements ElementHandler {

    protected ParseContext context;

    /** The parts between the start and end tag; null for an empty element. The parser sets it. */
    protected Vector body;

    /** The attribute's name, the value to compare with, and the item's name (none: the input item). */
    protected Expression attrExpr;

    protected Expression valueExpr;

    protected Expression itemExpr;

    protected String action;

    /** The kind of comparison, "notequals"; also names the keyword in errors. */
    protected String tagName;

    public void process(RuntimeContext ctx) throws ODataException {
        // A null itemExpr asks for the input item. Only the first value of the attribute is
        // compared.
        String[] values = ctx.getItem(itemExpr == null ? null : itemExpr.evaluate(ctx)).getValues(attrExpr.evaluate(ctx));
        // A missing or null first value compares as "", so an unset attribute equals an empty
        // value.
        String actual = values.length > 0 && values[0] != null ? values[0] : "";
        // notequals, the only kind: the condition holds when the values differ
        if (actual.equals(valueExpr.evaluate(ctx))) {
            return;
        }
        // With no action, the body runs; an empty element then does nothing.
        if (action == null) {
            if (body != null) {
                ctx.run(body);
            }
        } else if (action.equalsIgnoreCase("break")) {
            ctx.stop();
        } else {
            throw new ODataException("rsb:" + tagName, "Unknown action " + action + ".");
        }
    }
}
