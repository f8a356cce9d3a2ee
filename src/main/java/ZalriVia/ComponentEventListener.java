package ZalriVia;

/**
 * The events a component that makes HTTP requests and reads XML answers can hear: data and
 * requests going out, cookies, headers and redirects coming in, the answer's text, and the
 * elements and attributes read from it.
 */
public interface ComponentEventListener {

    void onData(byte[] bytes);

    void onRequest(String url);

    /**
     * One call for each cookie the answer sets.
     */
    void onSetCookie(String name, String value, String path, boolean secure);

    void onHeaders(String headers);

    /**
     * A header's name with all its values in one call.
     */
    void onHeader(String name, String[] values);

    void onRequestMethod(String requestMethod);

    /**
     * The URL the request is redirected to.
     */
    void onRedirect(String url);

    void onResponseText(String responseText);

    void onElementText(String name, String text);

    void onStartElement(String namespace, String nodeName, String nodeValue, boolean addSpacesToNodeNameFirstChar);

    void onAttribute(String name, String value);
}
