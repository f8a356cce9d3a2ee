package ZalriVia;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The HTTP engine as a SOAP client makes one-off requests with it (a sign-in): it takes the
 * client's connection settings, tells the parts of its URL, and with Logging on, when its owner
 * is a SharePointOnlineClient, adds each request (head and body) and answer body to that
 * client's SPOnlineRequest and SPOnlineResponse logs.
 */
public class HttpRequest extends HttpClientBase {

    /** Sign-in settings and state the owner hands on (see SoapClientBase). */
    protected Object authConfig;

    protected Object authContext;

    private boolean logging = false;

    public HttpRequest(Object owner, Object context) {
        super(owner, context);
    }

    public void setLogging(boolean on) {
        logging = on;
    }

    /** Applies settings by name (see SoapClientBase.getConnectionSettings); empty values are skipped. */
    public void setConnectionSettings(Hashtable settings) {
        for (Enumeration e = settings.keys(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            String value = (String) settings.get(name);
            // Keys and values must be Strings, or the casts throw ClassCastException.
            if (value.length() > 0) {
                config(name + "=" + value);
            }
        }
    }

    /** The path (and query) of Url; "" when it has none. */
    public String getUrlPath() {
        String url = getUrl();
        int sep = url.indexOf("://");
        int slash = url.indexOf('/', sep < 0 ? 0 : sep + 3);
        return slash < 0 ? "" : url.substring(slash);
    }

    /** The host name of Url, without the port. */
    public String getHost() {
        String url = getUrl();
        int sep = url.indexOf("://");
        String rest = url.substring(sep < 0 ? 0 : sep + 3);
        int end = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            if ("/?#".indexOf(rest.charAt(i)) >= 0) {
                end = i;
                break;
            }
        }
        String authority = rest.substring(rest.lastIndexOf('@', end - 1) + 1, end);
        int colon = authority.lastIndexOf(':');
        // A colon counts as the port separator only after any ']', so "[::1]" keeps its brackets
        // and colons.
        return colon > authority.lastIndexOf(']') ? authority.substring(0, colon) : authority;
    }

    @Override
    public void doAction(int action) throws DerException {
        try {
            super.doAction(action);
        } finally {
            // In finally, so failed requests are logged too; an exception thrown while logging
            // replaces the request's own.
            if (logging && action != 0 && action != 4 && ownerObject instanceof SharePointOnlineClient) {
                SharePointOnlineClient owner = (SharePointOnlineClient) ownerObject;
                // Action 1 logs the head only, with no post data.
                owner.appendSpRequest(TextUtil.toText(requestHead) + (action == 1 ? "" : TextUtil.toText(getPostData())) + "\r\n");
                owner.appendSpResponse(getResponseBody(), getStatusCode());
            }
        }
    }
}
