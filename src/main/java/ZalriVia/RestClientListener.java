package ZalriVia;

/**
 * Events of a REST client (DualFormatParser): the connection, the HTTP answer, and the parse events
 * of the XML or JSON it read.
 */
public interface RestClientListener {

    void connected(int code, String description);

    void connectionStatus(String event, int code, String description);

    void disconnected(int code, String description);

    void error(int code, String description);

    /** The status line: HTTP version, status code, reason. */
    void status(String httpVersion, int code, String description);

    void header(String name, String value);

    /**
     * Called once for each cookie the answer sets; secure tells whether the cookie is to be sent
     * only over HTTPS.
     */
    void setCookie(String name, String value, String expires, String domain, String path, boolean secure);

    /** A redirect to location; setting accept[0] follows it. */
    void redirect(String location, boolean[] accept);

    /** An answer that is neither XML nor JSON. */
    void transfer(byte[] body);

    void log(String message);

    /**
     * empty marks a self-closing element; its endElement carries the same flag.
     */
    void startElement(String namespace, String localName, String qName, boolean empty);

    void endElement(String namespace, String localName, String qName, boolean empty);

    void characters(String text);

    void prefixMapping(String prefix, String[] uri);

    void comment(String text);

    void processingInstruction(String text);

    void specialSection(String text);

    void meta(String name, String value);

    void evalEntity(String entity, String value);
}
