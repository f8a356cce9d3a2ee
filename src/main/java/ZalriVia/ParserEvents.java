package ZalriVia;

/**
 * What XmlTextParser offers as a parser: fetching a document by GET (emitText), POST (emitTag) or
 * PUT (emitData) from a URL and parsing it, and the document events its ContentCache sends it.
 */
interface ParserEvents {

    void emitText(String url) throws DerException;

    void emitTag(String url) throws DerException;

    void emitData(String url) throws DerException;

    /** Character data of a parsed document. */
    void onText(String text);

    /**
     * The contents of a CDATA section.
     */
    void onCdata(String text);

    /**
     * The text of a comment.
     */
    void onComment(String text);
}
