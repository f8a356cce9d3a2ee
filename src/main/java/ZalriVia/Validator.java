package ZalriVia;

/**
 * Checks the form of directive elements, which take no content.
 */
class Validator {

    private Validator() {
    }

    /**
     * Throws unless the element is empty; the message names the element.
     */
    public static void validate(ParseContext.Element element) throws ParseException {
        if (!element.empty) {
            throw new ParseException(element.name, element.name + " takes no content.", new ParseContext(element));
        }
    }
}
