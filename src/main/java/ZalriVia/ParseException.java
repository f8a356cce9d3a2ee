package ZalriVia;

/**
 * A template that cannot be parsed: the message, the keyword at fault and the line it is on.
 * (Files of this package that import java.text must name java.text.ParseException in full.)
 */
@SuppressWarnings("serial")
class ParseException extends Exception {

    private final String tag;

    private final int line;

    public ParseException(String tag, String message, ParseContext ctx) {
        super(message);
        this.tag = tag;
        // Only the line is kept, so ctx and its element must not be null.
        this.line = ctx.getElement().line;
    }

    /** The keyword at fault, such as rsb:import. */
    public String getTag() {
        return tag;
    }

    /** The line of the template, from 1. */
    public int getLine() {
        return line;
    }
}
