package ZalriVia;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The HTTP engine as the OData client (AbstractWriter) calls it: open a URL, set headers and a
 * body, send, read the answer. The session given to the constructor is a Map of the engine's
 * settings by name (User, Password, AuthScheme, Timeout, Proxy*, Firewall*, SSLCert...; see
 * {@link HttpClientBase#handleConfig}; empty values are left out), or null. A status of 400 or
 * more throws, and the error body stays readable through getErrorBody.
 */
public class HttpRequest2 extends HttpClientBase {

    /** Request headers by lower-case name. */
    private final Hashtable headers = new Hashtable();

    /** The connection's log (the session's "Log" entry), or null. */
    private LogWriter log;

    /**
     * A LogWriter value becomes this connection's log; every other value is passed on as a
     * "name=value" setting. A session that is not a Map adds nothing.
     */
    public HttpRequest2(Object session) {
        super(null, session);
        if (session instanceof Map) {
            for (Iterator it = ((Map) session).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getValue() instanceof LogWriter) {
                    log = (LogWriter) e.getValue();
                } else if (e.getValue() != null && e.getValue().toString().length() > 0) {
                    config(e.getKey() + "=" + e.getValue());
                }
            }
        }
    }

    public void setHeader(String name, String value) {
        // Names are lower-cased, so setting "Accept" after "accept" replaces the earlier value
        // instead of sending both.
        headers.put(name.toLowerCase(), value);
    }

    /** The request headers by lower-case name, to read or change. */
    public Hashtable headers() {
        return headers;
    }

    /** Sets the URL of the next request. */
    public void open(String url) {
        setUrl(url);
    }

    /** Sends a GET to the open URL. */
    public void send() throws DerException {
        applyHeaders();
        try {
            doAction(1);
        } finally {
            // This is logged in finally, so a request that throws on an error status is still
            // logged with its status line and body.
            log("GET");
        }
    }

    /** Sets the request body, encoded with the charset. */
    public void setBody(String body) {
        // A null body is sent as an empty one.
        setPostData(charset.toBytes(TextUtil.nullToEmpty(body)));
    }

    /** Sends a POST with the body to url and returns the answer as text. */
    public String sendPost(String url) throws DerException {
        setUrl(url);
        applyHeaders();
        try {
            doAction(2);
        } finally {
            log("POST");
        }
        return TextUtil.decode(getResponseBody(), getCharset());
    }

    /** Logs the exchange: the request line and status (1), the headers (2), the bodies (3). */
    private void log(String method) {
        if (log != null) {
            log.write(1, method + " " + getUrl() + " -> " + getStatusLine());
            log.write(2, getTransferredHeaders());
            // Both bodies are decoded only when level 3 is on, so lower log levels skip that work.
            if (log.logs(3)) {
                log.write(3, TextUtil.decode(getPostData(), getCharset()) + "\n" + TextUtil.decode(getResponseBody(), getCharset()));
            }
        }
    }

    /**
     * Rebuilds the whole header block from the table before each send, so a header removed through
     * headers() is no longer sent. Names go out lower-case and in the Hashtable's order, not the
     * order they were set.
     */
    private void applyHeaders() {
        StringBuffer sb = new StringBuffer();
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            sb.append(name).append(": ").append(headers.get(name)).append("\r\n");
        }
        setOtherHeaders(sb.toString());
    }

    public byte[] getResponseBytes() {
        return getResponseBody();
    }

    /** The last answer's headers by lower-case name; empty before one. */
    public Hashtable getResponseHeaders() {
        return getHeaderTable();
    }

    /** Content-Type of the last answer. */
    public String getFormat() {
        return getResponseContentType();
    }

    /** The body of an answer with an error status, as text; "" otherwise. */
    public String getErrorBody() {
        return getStatusCode() >= 400 ? TextUtil.decode(getResponseBody(), getCharset()) : "";
    }

    /** Whether the connection is kept open for a next request. */
    public boolean isOpen() {
        return isConnected();
    }

    /** Closes the connection. */
    public void close() {
        releaseConnection();
    }
}
