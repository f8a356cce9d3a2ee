package ZalriVia;

/**
 * Listener of XmlTextParser's events. Those of its HTTP requests: fireWarning (connected),
 * fireStatus (connection status), fireMessage (disconnected), fireError, fireAttribute (a response
 * header), fireFlags (a redirect; accept[0] follows it), fireNamespace (a cookie set) and
 * fireInstruction (the status line). Those of the documents it parses: fireText, fireCdata and
 * fireComment. fireBinary passes on what XmlTextParser.onBinary is given.
 */
interface ResultListener2 {

    void fireError(int code, String description);

    void fireStatus(String event, int code, String description);

    void fireWarning(int code, String description);

    void fireMessage(int code, String description);

    void fireAttribute(String name, String value);

    /**
     * accept is a one-element holder: setting accept[0] to true follows the redirect.
     */
    void fireFlags(String location, boolean[] accept);

    /**
     * Despite its name, this reports a cookie the answer sets; secure tells whether it is
     * HTTPS-only.
     */
    void fireNamespace(String name, String value, String expires, String domain, String path, boolean secure);

    void fireInstruction(String httpVersion, int code, String description);

    void fireBinary(byte[] data);

    void fireComment(String text);

    void fireCdata(String text);

    void fireText(String text);
}
