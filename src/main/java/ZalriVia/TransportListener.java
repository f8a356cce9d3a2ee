package ZalriVia;

/**
 * Parse events that XmlDocument and JsonReader send to their owner (DualFormatParser). XML
 * elements come with namespace URI, local name, qualified name and whether the tag was empty;
 * JSON members and array items (name "") with their name only.
 */
interface TransportListener {

    /**
     * empty is true for a self-closing tag, whose end event then follows at once with the same
     * flag.
     */
    void onStartElement(String namespace, String localName, String qName, boolean empty);

    /**
     * Also fires for elements the parser closes on its own.
     */
    void onEndElement(String namespace, String localName, String qName, boolean empty);

    void onStartElementName(String name);

    void onEndElementName(String name);

    /** Text of an element (entity references decoded), or the raw token of a JSON value. */
    void onCharacters(String text);

    void onComment(String text);

    /** A CDATA section or a "<!...>" declaration, markup included. */
    void onSpecialSection(String section);

    void onProcessingInstruction(String text);
}
