package ZalriVia;

import java.util.Vector;

/**
 * What a keyword class is built from: the element the parser met and its attributes, in the
 * order written.
 */
class ParseContext {

    /** The element's {@link Attribute}s. */
    Vector attributes = new Vector();

    /**
     * Fixed when the context is made.
     */
    private final Element element;

    public ParseContext(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }

    /**
     * An element of a template: its name (such as rsb:import), the line it starts on, and whether
     * it was written empty (&lt;rsb:import .../&gt;).
     */
    static class Element {

        final String name;

        final int line;

        final boolean empty;

        /**
         * Lines count from 1, as ParseException reports them.
         */
        Element(String name, int line, boolean empty) {
            this.name = name;
            this.line = line;
            this.empty = empty;
        }
    }
}
