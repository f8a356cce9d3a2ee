package ZalriVia;

/**
 * A part of a parsed template (text or keyword) that does its work when the template runs.
 */
interface ElementHandler {

    /**
     * Does this element's work on the given context; failures surface as ODataException.
     */
    void process(RuntimeContext ctx) throws ODataException;
}
