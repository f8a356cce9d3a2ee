/*
 * Parses template text into a Vector of parts that render hands to the RuntimeContext, which
 * returns what they wrote. Runs of text between tags become Text parts whose Expression is
 * evaluated when rendered, and each rsb: tag becomes its keyword handler. A start tag pushes the
 * enclosing parts list on a stack and collects a fresh list, and its end tag turns that list into
 * the keyword's body. Parse errors carry the 1-based line of the text or tag.
 */
package ZalriVia;

import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A parsed template: text with [expressions] (see {@link Expression}) and keyword elements,
 * &lt;rsb:import .../&gt; and &lt;rsb:notequals ...&gt;body&lt;/rsb:notequals&gt;. Each keyword
 * class checks its attributes when the template is parsed.
 */
class Template {

    /** A start, end or empty rsb: element; attribute values are quoted with " or '. */
    private static final Pattern TAG = Pattern.compile(
            "<(/?)rsb:(\\w+)((?:\\s+[\\w:.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>");

    /**
     * Group 2 is a double-quoted value and group 3 a single-quoted one; only the one that matched
     * is non-null.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Vector parts;

    private Template(Vector parts) {
        this.parts = parts;
    }

    public static Template parse(String text) throws ParseException {
        Vector parts = new Vector();
        // open elements: the tag, and the parts it belongs to
        Stack open = new Stack();
        Matcher m = TAG.matcher(text);
        int at = 0;
        while (m.find()) {
            // The text since the previous tag is added before the tag itself, so the parts keep
            // the order of the source.
            addText(parts, text.substring(at, m.start()), lineAt(text, at));
            at = m.end();
            String name = "rsb:" + m.group(2);
            // Group 4 is the "/" of a self-closing tag, so the element is empty when it is
            // present.
            ParseContext ctx = new ParseContext(new ParseContext.Element(name, lineAt(text, m.start()), m.group(4).length() > 0));
            // An end tag must name the innermost open element. Its collected parts become that
            // keyword's body, and the outer list is restored and gets the keyword, so a keyword
            // joins its parent only once it is closed.
            if (m.group(1).length() > 0) {
                if (open.isEmpty() || !((Object[]) open.peek())[0].equals(name)) {
                    throw new ParseException(name, "Unexpected </" + name + ">.", ctx);
                }
                Object[] start = (Object[]) open.pop();
                ((AbstractTag) start[1]).body = parts;
                parts = (Vector) start[2];
                parts.addElement(start[1]);
                continue;
            }
            for (Matcher a = ATTRIBUTE.matcher(m.group(3)); a.find(); ) {
                ctx.attributes.addElement(new Attribute(a.group(1), a.group(2) != null ? a.group(2) : a.group(3)));
            }
            ElementHandler keyword;
            if (name.equals("rsb:import")) {
                keyword = new ImportDirective(ctx);
            } else if (name.equals("rsb:notequals")) {
                keyword = new NotEqualsTag(ctx);
            } else {
                throw new ParseException(name, "Unknown keyword " + name + ".", ctx);
            }
            // An empty element joins the current list at once; any other one waits on the stack
            // until its end tag.
            if (ctx.getElement().empty) {
                parts.addElement(keyword);
            } else {
                open.push(new Object[] {name, keyword, parts});
                parts = new Vector();
            }
        }
        // An element still open at the end is reported at the text's last line.
        if (!open.isEmpty()) {
            String name = (String) ((Object[]) open.peek())[0];
            throw new ParseException(name, "Missing </" + name + ">.", new ParseContext(new ParseContext.Element(name, lineAt(text, text.length()), false)));
        }
        addText(parts, text.substring(at), lineAt(text, at));
        return new Template(parts);
    }

    private static void addText(Vector parts, String text, int line) throws ParseException {
        if (text.length() > 0) {
            parts.addElement(new Text(new Expression(text, new ParseContext(new ParseContext.Element("text", line, true)))));
        }
    }

    private static int lineAt(String text, int index) {
        int line = 1;
        for (int i = text.indexOf('\n'); i >= 0 && i < index; i = text.indexOf('\n', i + 1)) {
            line++;
        }
        return line;
    }

    /** Runs the template in the context and returns the text it wrote. */
    public String render(RuntimeContext ctx) throws ODataException {
        ctx.run(parts);
        return ctx.getOutput();
    }

    /** Template text outside keywords: written with its references filled in. */
    private static class Text implements ElementHandler {

        private final Expression text;

        Text(Expression text) {
            this.text = text;
        }

        public void process(RuntimeContext ctx) throws ODataException {
            ctx.write(text.evaluate(ctx));
        }
    }
}
