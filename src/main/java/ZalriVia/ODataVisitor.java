package ZalriVia;

/**
 * Receives the events of an XML document read by XmlReader: each element's start and end (namespace
 * URI, "" when the reader is not namespace-aware, local name, qualified name and whether the tag
 * was empty), its character data as it stands in the text (entity references not decoded, UTF-8)
 * and its comments.
 */
public interface ODataVisitor {

    void startElement(String namespace, String localName, String qName, boolean empty);

    void endElement(String namespace, String localName, String qName, boolean empty);

    /**
     * Does nothing by default, so a visitor may handle element events only.
     */
    default void onCharacters(byte[] rawText) {
    }

    /**
     * Comments are ignored unless this is overridden.
     */
    default void onComment(String text) {
    }
}
