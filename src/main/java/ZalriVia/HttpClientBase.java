package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The library's HTTP/1.1 client engine, on {@link Connection} (one kept-alive connection, see
 * {@link HttpConnection}), so the connection's firewall, TLS and socket settings apply to it.
 * RestClientBase, BaseRequest and HttpRequest2 are faces of this one engine.
 * <p>
 * {@link #doAction} runs an action: 1 GET, 2 POST, 5 PUT, 6 DELETE, 7 MERGE to Url; 4 resets the
 * request (body, attached file, content type and length, other headers, the last response); 0
 * interrupts a running request. The request body is PostData, or the bytes of AttachedFile when one
 * is set (for a PUT, of LocalFile when neither is); it goes with a Content-Length, or chunked in
 * Mode 1. The body of a successful GET is also written to DownloadStream (closed and forgotten
 * then) or else to LocalFile, when one is set. Responses may be sized, chunked or
 * end with the connection; interim 1xx answers are skipped. Cookies the server sets are kept and
 * sent with later requests. With RedirectPolicy 1 redirects are followed (303, and 301/302 after a
 * POST, become a GET; the kept cookies go only to the host the request started at, and the
 * Authorization value is dropped once one leads to another host or port, or from https to http);
 * otherwise the listener's onRedirect may accept one.
 * <p>
 * Sign-in (AuthScheme): 0 Basic, 1 Digest, 2 the Authorization value sent as it is, 3 none, 4 NTLM
 * (the default), 5 Negotiate (Kerberos, where a KDC is reachable). Basic and the verbatim value go
 * with the first request; Digest, NTLM and Negotiate answer the server's 401 challenge. A set
 * Authorization value also goes with the first request when the scheme gives none of its own (no
 * User, or a scheme that waits for a challenge). The HTTP
 * proxy (ProxyServer..., {@link ServerEntry}) is sent absolute URLs for http, and tunnelled through
 * with CONNECT for https (or always, with ProxySSLType 3); it signs in the same way on 407.
 * <p>
 * A status of 400 or more fails the request, once the answer is read (the body stays readable),
 * with an EncodingException carrying the status code and the status line's text ("404 Not
 * Found"). Other errors: 151 an invalid or missing answer, 152 too many redirects, 153 an invalid
 * URL, 301 timeout (Timeout, in seconds, for the whole exchange) or an interrupted request, 305 an
 * unreadable attached file; socket errors come with the codes of {@link Connection}.
 */
public class HttpClientBase extends ComponentBase {

    /**
     * One shared empty array stands for every empty body; with no elements, it has nothing to
     * change.
     */
    public static final byte[] emptyData = new byte[0];

    /** The text a component starts from. */
    protected static final String defaultText = "";

    /** Mode after a reset: the body is sent with its Content-Length. */
    protected static final int defaultMode = 0;

    /**
     * The position is the AuthScheme number (BASIC 0 to NEGOTIATE 5); code() maps names to it.
     */
    private static final String[] SCHEMES = {"BASIC", "DIGEST", "PROPRIETARY", "NONE", "NTLM", "NEGOTIATE"};

    /**
     * The position is the ProxySSLType number; 3 (TUNNEL) makes exchange tunnel plain http as
     * well.
     */
    private static final String[] PROXY_SSL_TYPES = {"AUTO", "ALWAYS", "NEVER", "TUNNEL"};

    /**
     * The position is the FirewallType number handed to the connection.
     */
    private static final String[] FIREWALL_TYPES = {"NONE", "TUNNEL", "SOCKS4", "SOCKS5"};

    /** The second constructor argument, kept for the subclasses. */
    protected Object context;

    /**
     * A component the requests are made for; while one is set, header and cookie events are its
     * business and the faces do not pass them on.
     */
    protected HttpClientBase delegate = null;

    protected SocketCreator tempFiles = new SocketHelper();

    /** Progress by direction: 0 the request body, 1 the response body. */
    protected TransferCounter[] transfers = {new TransferCounter(), new TransferCounter()};

    /**
     * One connection serves every request, and it is reused while connectedTo matches the target.
     */
    private final HttpConnection connection;

    /** "scheme://host:port" the connection is open to, with the proxy that carries it; "" if none. */
    private String connectedTo = "";

    /** Whether the connection's firewall was replaced by a tunnel to the proxy, to put back. */
    private boolean tunnelled = false;

    /**
     * The firewall settings that open() replaced with a proxy tunnel; releaseConnection puts them
     * back.
     */
    private ConnectionOptions savedFirewall = null;

    /**
     * volatile because abort() sets it from another thread while a request runs.
     */
    private volatile boolean interrupted = false;

    private String url = "";

    private byte[] postData = emptyData;

    private String contentType = "";

    private long contentLength = -1L;

    private String otherHeaders = "";

    private String from = "";

    private String attachedFile = "";

    /** See {@link #getLocalFile}. */
    protected String localFile = null;

    /** See {@link #setDownloadStream}. */
    protected OutputStream downloadStream = null;

    private int mode = defaultMode;

    /**
     * HttpCookie objects in the order first added; a cookie of the same name replaces the old one
     * in place.
     */
    private final Vector cookies = new Vector();

    private String user = "";

    private String password = "";

    private String authorization = "";

    /**
     * 4 is NTLM, the default scheme.
     */
    private int authScheme = 4;

    private int redirectPolicy = 0;

    private final ServerEntry proxy = new ServerEntry();

    private String statusLine = "";

    private int statusCode = 0;

    private String responseContentType = "";

    /** Response headers by lower-case name; repeated headers joined with ", ". */
    private Hashtable responseHeaders = new Hashtable();

    /** WWW-Authenticate or Proxy-Authenticate values of the last response. */
    private final Vector challenges = new Vector();

    private byte[] responseBody = emptyData;

    /** The header lines of the last response as they came, each ending with CR LF. */
    private String transferredHeaders = "";

    /** The head (request line and headers) of the last request sent. */
    protected byte[] requestHead = emptyData;

    /**
     * Set from the last response; when false, exchange closes the connection after reading.
     */
    private boolean keepAlive = false;

    /** Whether the kept cookies go with the request being sent: only to the host the action started at. */
    private boolean sendCookies = true;

    public HttpClientBase(Object owner, Object context) {
        super(owner);
        this.context = context;
        connection = new HttpConnection(this);
        connection.setUseNtlmV2(true);
        connection.setMaxLineLength(0);
    }

    /**
     * Settings of the engine: From, AttachedFile, HttpCookies ("n=v; n2=v2"), User, Password,
     * Authorization, AuthScheme (name or number), Timeout, ProxyServer, ProxyPort, ProxyUser,
     * ProxyPassword, ProxyAuthScheme, ProxySSLType (AUTO, ALWAYS, NEVER, TUNNEL or 0-3), SSLCert
     * (the server certificate accepted: PEM, base64, a file, or "*" for any), FirewallType (NONE,
     * TUNNEL, SOCKS4, SOCKS5 or the connection's number), FirewallServer (the connection's
     * FirewallHost) and CodePage; the others (Firewall*, SSL*, socket settings) go to the
     * connection.
     */
    @Override
    protected String handleConfig(ConfigProperty prp) throws DerException {
        // A get returns its value at once. A set falls through to the final return of "".
        if (prp.matches("From")) {
            if (prp.isGet()) {
                return from;
            }
            from = prp.getString();
        } else if (prp.matches("AttachedFile")) {
            if (prp.isGet()) {
                return attachedFile;
            }
            attachedFile = prp.getString();
        } else if (prp.matches("HttpCookies")) {
            if (prp.isGet()) {
                return cookieHeader();
            }
            resetCookies();
            // Replaces all kept cookies. Pairs without '=' or with an empty name are skipped:
            // "a=1; b; =2" keeps only a.
            String[] pairs = prp.getRawString().split(";");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                if (eq > 0) {
                    addCookie(pairs[i].substring(0, eq).trim(), pairs[i].substring(eq + 1).trim());
                }
            }
        } else if (prp.matches("User")) {
            if (prp.isGet()) {
                return user;
            }
            user = prp.getString();
        } else if (prp.matches("Password")) {
            if (prp.isGet()) {
                return password;
            }
            password = prp.getRawString();
        } else if (prp.matches("Authorization")) {
            if (prp.isGet()) {
                return authorization;
            }
            authorization = prp.getRawString();
        } else if (prp.matches("AuthScheme")) {
            if (prp.isGet()) {
                // Reads back as the number even when set by name: "digest" gives "1".
                return "" + authScheme;
            }
            authScheme = code(prp, SCHEMES);
        } else if (prp.matches("Timeout")) {
            if (prp.isGet()) {
                return "" + timeout;
            }
            setTimeout(prp.getInt());
        } else if (prp.matches("ProxyServer")) {
            if (prp.isGet()) {
                return proxy.getServer();
            }
            proxy.setServer(prp.getString());
        } else if (prp.matches("ProxyPort")) {
            if (prp.isGet()) {
                return "" + proxy.getPort();
            }
            proxy.setPort(prp.getInt());
        } else if (prp.matches("ProxyUser")) {
            if (prp.isGet()) {
                return proxy.getUserName();
            }
            proxy.setUserName(prp.getString());
        } else if (prp.matches("ProxyPassword")) {
            if (prp.isGet()) {
                return proxy.getPassword();
            }
            proxy.setPassword(prp.getRawString());
        } else if (prp.matches("ProxyAuthScheme")) {
            if (prp.isGet()) {
                return "" + proxy.getAuthenticationType();
            }
            proxy.setAuthenticationType(code(prp, SCHEMES));
        } else if (prp.matches("ProxySSLType")) {
            if (prp.isGet()) {
                return "" + proxy.getConnectionMode();
            }
            proxy.setConnectionMode(code(prp, PROXY_SSL_TYPES));
        } else if (prp.matches("SSLCert")) {
            if (prp.isGet()) {
                SslCertificate cert = connection.getSslCertificate();
                // "*" when any certificate is accepted; otherwise the subject of the set
                // certificate, or "" when none is set.
                return connection.isAcceptAnyServerCert() ? "*" : cert == null ? "" : TextUtil.toText(cert.getSubject());
            }
            setAcceptedCertificate(prp.getString());
        } else if (prp.matches("FirewallType") && !prp.isGet()) {
            // The name becomes its number before the connection sees it: SOCKS5 becomes 3.
            return connection.handleConfig(new ConfigProperty("FirewallType=" + code(prp, FIREWALL_TYPES)));
        } else if (prp.matches("FirewallServer")) {
            // FirewallServer is the connection's FirewallHost under another name, for both get and
            // set.
            return connection.handleConfig(new ConfigProperty(prp.isGet() ? "FirewallHost" : "FirewallHost=" + prp.getRawString()));
        } else if (prp.matches("CodePage")) {
            return super.handleConfig(prp);
        } else {
            return connection.handleConfig(prp);
        }
        return "";
    }

    /** The value as a number, or its position in names (ignoring case); "" keeps the first. */
    private static int code(ConfigProperty prp, String[] names) {
        String value = prp.getString();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        // "" gives 0. A name gives its position: "socks4" gives 2 in FIREWALL_TYPES.
        return value.length() == 0 ? 0 : prp.getInt();
    }

    private void setAcceptedCertificate(String value) {
        // Any value other than "*" turns accepting any certificate off.
        connection.setAcceptAnyServerCert(value.equals("*"));
        if (value.length() == 0 || value.equals("*")) {
            connection.setSslCertificate(null);
            return;
        }
        byte[] data;
        // Checked in this order: PEM text, then an existing file, then base64. A path that names
        // no file is decoded as base64.
        if (value.indexOf("-----BEGIN") >= 0) {
            data = TextUtil.toBytes(value);
        } else if (new File(value).isFile()) {
            data = readFile(new File(value));
        } else {
            data = TextUtil.base64Decode(TextUtil.fromAscii(value));
        }
        connection.setSslCertificate(new SslCertificate(data));
    }

    /** The bytes of a file. @throws DerException 305 when the file cannot be read */
    static byte[] readFile(File f) throws DerException {
        try {
            return java.nio.file.Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            throw new DerException(e, 305, "Cannot read file \"" + f + "\": " + DerException.describe(e));
        }
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        // Stored trimmed, and null becomes "".
        url = TextUtil.nullToEmpty(value).trim();
    }

    public void setPostData(byte[] value) {
        // null is kept as the empty body, so postData is never null.
        postData = value == null ? emptyData : value;
    }

    public byte[] getPostData() {
        return postData;
    }

    /** Content-Type of the request body. */
    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = TextUtil.nullToEmpty(value);
    }

    public long getContentLength() {
        return contentLength;
    }

    /** The Content-Length sent; -1 (unknown) sends the body's own length. */
    public void setContentLength(long value) {
        contentLength = value;
    }

    /** Extra request header lines, "Name: value", separated by CR LF. */
    public String getOtherHeaders() {
        return otherHeaders;
    }

    public void setOtherHeaders(String value) {
        otherHeaders = TextUtil.nullToEmpty(value);
    }

    /** Value of the From header; "" sends none. */
    public String getFrom() {
        return from;
    }

    public void setFrom(String value) {
        from = TextUtil.nullToEmpty(value);
    }

    /** The file whose bytes are the request body; "" for PostData. */
    public String getAttachedFile() {
        return attachedFile;
    }

    public void setAttachedFile(String value) {
        attachedFile = TextUtil.nullToEmpty(value);
    }

    /** PostData as text (UTF-8). */
    public String getContent() {
        return TextUtil.toText(postData);
    }

    public void setContent(String value) {
        setPostData(TextUtil.toBytes(value));
    }

    /** The file a GET's body is written to and a PUT's body read from; null for none. */
    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String value) {
        // Both "" and null mean no file.
        localFile = value == null || value.length() == 0 ? null : value;
    }

    /** A stream the next successful GET's body is written to, then closed. */
    public void setDownloadStream(OutputStream value) {
        downloadStream = value;
    }

    /** How the request body goes: 0 with its Content-Length, 1 chunked. */
    public int getMode() {
        return mode;
    }

    public void setMode(int value) {
        mode = value;
    }

    /** Name of the charset the component's text is encoded with. */
    public String getCharset() {
        return charset.getName();
    }

    public void setCharset(String value) {
        charset = new TextEncoder(value);
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        user = TextUtil.nullToEmpty(value);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = TextUtil.nullToEmpty(value);
    }

    public int getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(int value) {
        authScheme = value;
    }

    /** The Authorization value AuthScheme 2 sends as it is. */
    public String getAuthorization() {
        return authorization;
    }

    public void setAuthorization(String value) {
        authorization = TextUtil.nullToEmpty(value);
    }

    /** 1 follows redirects; any other value leaves them to onRedirect. */
    public int getRedirectPolicy() {
        return redirectPolicy;
    }

    public void setRedirectPolicy(int value) {
        redirectPolicy = value;
    }

    /** The HTTP proxy (ProxyServer...): the settings object itself. */
    public ServerEntry getProxy() {
        return proxy;
    }

    /** Takes the HTTP proxy settings of value. */
    public void setProxy(ServerEntry value) {
        proxy.setServer(value.getServer());
        proxy.setPort(value.getPort());
        proxy.setUserName(value.getUserName());
        proxy.setPassword(value.getPassword());
        proxy.setAuthenticationType(value.getAuthenticationType());
        proxy.setConnectionMode(value.getConnectionMode());
    }

    /** The connection's firewall (FirewallType...): the settings object itself. */
    public ConnectionOptions getFirewall() {
        return connection.getFirewall();
    }

    public void setFirewall(ConnectionOptions value) {
        connection.setFirewall(value);
    }

    /** Whether the kept-alive connection is open. */
    public boolean isConnected() {
        return connection.isConnected();
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The last status line, such as "HTTP/1.1 200 OK". */
    public String getStatusLine() {
        return statusLine;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    /** The header lines of the last response ("Name: value" and CR LF each), names as the server wrote them. */
    public String getTransferredHeaders() {
        return transferredHeaders;
    }

    /** Sends a GET to url. */
    public void get(String url) throws DerException {
        setUrl(url);
        doAction(1);
    }

    /** Sends a POST of PostData (or AttachedFile) to url. */
    public void post(String url) throws DerException {
        setUrl(url);
        doAction(2);
    }

    /** The last response's headers by lower-case name. */
    protected Hashtable getHeaderTable() {
        return responseHeaders;
    }

    public int getCookieCount() {
        return cookies.size();
    }

    /** The i-th cookie kept; its toString() is "name=value". */
    public HttpCookie getCookie(int i) {
        return (HttpCookie) cookies.elementAt(i);
    }

    /** Keeps a cookie to send, replacing one of the same name. */
    public void addCookie(String name, String value) {
        HttpCookie cookie;
        try {
            // HttpCookie rejects names that the cookie rules do not allow; such a name becomes
            // error 202.
            cookie = new HttpCookie(name, value);
        } catch (IllegalArgumentException e) {
            throw new DerException(e, 202, "Invalid cookie name: " + name + ".");
        }
        // Version 0 makes toString() give plain "name=value", the form a Cookie header takes.
        cookie.setVersion(0);
        for (int i = 0; i < cookies.size(); i++) {
            // Names compare with case, so "ID" and "id" are two cookies.
            if (getCookie(i).getName().equals(name)) {
                cookies.setElementAt(cookie, i);
                return;
            }
        }
        cookies.addElement(cookie);
    }

    public void resetCookies() {
        cookies.removeAllElements();
    }

    private String cookieHeader() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++) {
            // Joined as "a=1; b=2", the same form handleConfig parses for HttpCookies.
            sb.append(i > 0 ? "; " : "").append(getCookie(i).toString());
        }
        return sb.toString();
    }

    /** Runs an action; see the class description for the codes. */
    public void doAction(int action) throws DerException {
        switch (action) {
            case 0:
                abort();
                break;
            case 1:
                request("GET");
                break;
            case 2:
                request("POST");
                break;
            case 4:
                resetRequest();
                break;
            case 5:
                request("PUT");
                break;
            case 6:
                request("DELETE");
                break;
            case 7:
                request("MERGE");
                break;
            default:
                throw new DerException(202, "Invalid action: " + action + ".");
        }
    }

    /**
     * Cookies, sign-in, proxy and timeout settings stay; only the request fields and the last
     * response are cleared.
     */
    protected void resetRequest() {
        url = "";
        postData = emptyData;
        attachedFile = "";
        contentType = "";
        contentLength = -1L;
        otherHeaders = "";
        mode = defaultMode;
        resetResponse();
    }

    private void resetResponse() {
        statusLine = "";
        statusCode = 0;
        responseContentType = "";
        responseHeaders = new Hashtable();
        transferredHeaders = "";
        challenges.removeAllElements();
        responseBody = emptyData;
    }

    /** Clears the error and interrupt state before an action. */
    protected void prepare() {
        interrupted = false;
        setLastError(null);
    }

    /** Ends an action: clears the interrupt state and wakes what waits on the lock. */
    protected void actionFinished() {
        interrupted = false;
        ArrayUtil.wakeAll(lock);
    }

    /** Interrupts a running request (from another thread) by closing its connection. */
    public void interrupt() throws DerException {
        abort();
    }

    public void abort() {
        // Set before closing, so that a read ending with the closed connection is reported as 301
        // rather than as a socket error.
        interrupted = true;
        releaseConnection();
    }

    /** Closes the kept-alive connection. */
    public void releaseConnection() {
        try {
            connection.disconnect();
        } catch (DerException e) {
            // the connection is dropped whatever the socket says
        }
        // Cleared so that the next exchange opens a new connection instead of reusing this one.
        connectedTo = "";
        // A tunnel's firewall lasts only as long as its connection; the settings in place before
        // open() come back here.
        if (tunnelled) {
            tunnelled = false;
            connection.setFirewall(savedFirewall);
        }
    }

    /**
     * Runs the kept-alive connection's events: what the server sends after a response is read and
     * dropped; with untilDone until the server closes the connection, and with abort the
     * connection is closed at once.
     */
    public void process(boolean untilDone, boolean abort) throws DerException {
        if (abort) {
            releaseConnection();
            return;
        }
        synchronized (connection.lock) {
            do {
                // Data arriving between responses belongs to no request, so it is dropped on each
                // round.
                connection.clearReceived();
                if (!connection.isConnected()) {
                    return;
                }
                connection.doEvents();
            } while (untilDone);
            connection.clearReceived();
        }
    }

    /** Reports an error to the listeners without failing the action. */
    protected void reportException(DerException e) {
        reportError(e);
    }

    @Override
    public void fireError(int code, String description) {
        onError(code, description);
    }

    /** Closes the connection and lets go of the component's resources. */
    public void dispose(boolean finalizing) {
        disconnectAndClose(!finalizing);
    }

    @Override
    public void disconnectAndClose(boolean waitForDisconnect) {
        releaseConnection();
        // The request connection is released first; the component's own close runs last.
        connection.disconnectAndClose(false);
        super.disconnectAndClose(waitForDisconnect);
    }

    private void request(String method) throws DerException {
        prepare();
        resetResponse();
        String verb = method;
        // Sign-in state lasts one action: its header and rounds carry across this request's
        // 401/407 retries and redirects only.
        SignIn serverSignIn = new SignIn(false, authScheme, user, password, authorization);
        SignIn proxySignIn = new SignIn(true, proxy.getAuthenticationType(), proxy.getUserName(), proxy.getPassword(), "");
        int redirects = 0;
        try {
            Target first = new Target(url);
            Target t = first;
            while (true) {
                // The kept cookies have no domain: they go to the first host only, and not over http after https.
                sendCookies = t.host.equalsIgnoreCase(first.host) && (t.secure || !first.secure);
                exchange(verb, t, serverSignIn, proxySignIn);
                // A 401 the scheme can answer sends the request again to the same target with the
                // new Authorization value.
                if (statusCode == 401 && serverSignIn.answer(verb, t.requestUri(false), t.host)) {
                    continue;
                }
                // A 407 is answered only when a proxy is set; the proxy's host is the one signed
                // in to.
                if (statusCode == 407 && proxy.getServer().length() > 0
                        && proxySignIn.answer(verb, t.requestUri(true), proxy.getServer())) {
                    continue;
                }
                String location = header("location");
                // 304 is never a redirect. A 3xx without Location ends the loop as the answer.
                if (statusCode >= 300 && statusCode < 400 && statusCode != 304 && location.length() > 0) {
                    // Starts accepted under policy 1; onRedirect may change the choice either way.
                    boolean[] accept = {redirectPolicy == 1};
                    onRedirect(location, accept);
                    if (accept[0]) {
                        // At most 20 redirects are followed; the 21st fails with 152.
                        if (++redirects > 20) {
                            throw new DerException(152, "Too many redirects.");
                        }
                        Target next = new Target(t.resolve(location));
                        // Another host or port, or a step from https to http, drops the
                        // Authorization value for the rest of the action.
                        if (!next.host.equalsIgnoreCase(t.host) || next.port != t.port || t.secure && !next.secure) {
                            serverSignIn.header = null;
                        }
                        t = next;
                        // && binds before ||: a 303 always becomes a GET, and a 301/302 only after
                        // a POST. 307 and 308 keep their verb and body.
                        if (statusCode == 303 || (statusCode == 301 || statusCode == 302) && verb.equals("POST")) {
                            verb = "GET";
                        }
                        continue;
                    }
                }
                break;
            }
        } finally {
            // In finally, so the interrupt state is cleared and waiters are woken on errors too.
            actionFinished();
        }
        // Checked after the loop, so the failing answer's headers and body stay readable.
        if (statusCode >= 400) {
            // Takes the text after the first space: "HTTP/1.1 404 Not Found" gives "404 Not
            // Found".
            throw new EncodingException(statusCode, statusLine.substring(statusLine.indexOf(' ') + 1));
        }
        // Uses verb, not method, so a POST that a redirect turned into a GET also delivers.
        if (verb.equals("GET") && statusCode < 300 && (downloadStream != null || localFile != null)) {
            deliver();
        }
    }

    /** Writes the response body to DownloadStream (closed and forgotten then) or LocalFile. */
    private void deliver() throws DerException {
        try {
            OutputStream out = downloadStream != null ? downloadStream : new FileOutputStream(localFile);
            // The stream is forgotten before the write, so even a failed write leaves it for no
            // later GET.
            downloadStream = null;
            try {
                out.write(responseBody);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new DerException(e, 305, "Cannot write the answer to \"" + localFile + "\": " + DerException.describe(e));
        }
    }

    /** The last response's header value, "" when it has none. */
    private String header(String lowerName) {
        String v = (String) responseHeaders.get(lowerName);
        return v == null ? "" : v;
    }

    /** Sends one request on the connection (opened or reused) and reads its answer. */
    private void exchange(String verb, Target t, SignIn serverSignIn, SignIn proxySignIn) throws DerException {
        boolean viaProxy = proxy.getServer().length() > 0;
        // https through a proxy always tunnels with CONNECT; ProxySSLType 3 tunnels plain http
        // too.
        boolean tunnel = viaProxy && (t.secure || proxy.getConnectionMode() == 3);
        String key = t.scheme + "://" + t.host + ":" + t.port;
        if (viaProxy) {
            key += " via " + proxy.getServer() + ":" + proxy.getPort();
        }
        boolean reused = connection.isConnected() && key.equals(connectedTo);
        connection.setTimeout(timeout);
        // The timeout covers the whole exchange: connecting, sending and reading.
        connection.startTimeout();
        try {
            // At most two attempts; the second comes only after a reused connection failed.
            for (int attempt = 0;; attempt++) {
                if (!reused) {
                    open(t, key, viaProxy, tunnel);
                }
                connection.clearReceived();
                // Only a proxy that is not tunnelled gets the absolute URL; through a tunnel the
                // server sees its own path.
                String requestUri = t.requestUri(viaProxy && !tunnel);
                boolean body = !verb.equals("GET") && !verb.equals("HEAD");
                long sent;
                try {
                    // Proxy-Authorization is sent only without a tunnel; through a tunnel the
                    // firewall signs in.
                    sent = send(verb, t, requestUri, body, serverSignIn.header, viaProxy && !tunnel ? proxySignIn.header : null);
                } catch (DerException e) {
                    // A kept-alive connection the server closed before the request went out: once more on a new one.
                    if (!reused || attempt > 0 || connection.isConnected()) {
                        throw e;
                    }
                    reused = false;
                    continue;
                }
                boolean answered = readResponse(verb);
                if (interrupted) {
                    throw new DerException(301, "Interrupted.");
                }
                if (answered) {
                    if (body) {
                        // Reports the action's URL, not a redirect target's.
                        onUploadStatus(attachedFile, (int) sent, statusLine, url);
                    }
                    break;
                }
                // A kept-alive connection the server had closed: once more on a new one.
                if (!reused || attempt > 0) {
                    throw new DerException(151, "The server closed the connection without an answer.");
                }
                reused = false;
            }
        } catch (DerException e) {
            // Any failure closes the connection, so the next request starts on a new one.
            releaseConnection();
            // An error caused by abort() is reported as 301.
            throw interrupted ? new DerException(e, 301, "Interrupted.") : e;
        } finally {
            // Stops the connection's timeout in every outcome.
            connection.timeoutStart = 0L;
            if (connection.timedOut) {
                connection.handleTimeout();
            }
        }
        if (!keepAlive) {
            releaseConnection();
        }
    }

    private void open(Target t, String key, boolean viaProxy, boolean tunnel) throws DerException {
        // Closing first also puts back any earlier tunnel firewall, so savedFirewall below holds
        // the caller's settings.
        releaseConnection();
        connection.setSslMode(t.secure ? 1 : 3);
        if (tunnel) {
            int scheme = proxy.getAuthenticationType();
            ConnectionOptions fw = new ConnectionOptions();
            // Firewall types: 1 tunnel with Basic, 8 answering a Basic or Digest challenge, 4 NTLM, 5 Negotiate.
            fw.setType(scheme == 1 ? 8 : scheme == 4 || scheme == 5 ? scheme : 1);
            fw.setHost(proxy.getServer());
            fw.setPort(proxy.getPort());
            // AuthScheme 3 (none) sends the proxy no credentials.
            if (scheme != 3) {
                fw.setUser(proxy.getUserName());
                fw.setPassword(proxy.getPassword());
            }
            savedFirewall = connection.getFirewall();
            connection.setFirewall(fw);
            tunnelled = true;
        }
        if (viaProxy && !tunnel) {
            connection.connect(proxy.getServer(), proxy.getPort());
        } else {
            connection.connect(t.host, t.port);
        }
        synchronized (connection.lock) {
            // Runs events until the connect finishes, one way or the other.
            while (connection.isConnecting()) {
                connection.doEvents();
            }
        }
        if (!connection.isConnected()) {
            DerException e = connection.getLastError();
            throw e != null ? e : new DerException(32000, "Could not establish connection.");
        }
        // Set only once connected, so a failed open never looks reusable.
        connectedTo = key;
    }

    /** Sends the request head and body; returns the number of body bytes sent. */
    private long send(String verb, Target t, String requestUri, boolean withBody, String auth, String proxyAuth)
            throws DerException {
        // The body comes from AttachedFile, else from LocalFile for a PUT, else from PostData.
        File file = attachedFile.length() > 0 ? new File(attachedFile) : verb.equals("PUT") && localFile != null ? new File(localFile) : null;
        // A file that does not exist gives 0 here and then fails with 305 when opened.
        long length = file != null ? file.length() : postData.length;
        // Mode 1 sends no Content-Length. Otherwise a ContentLength of 0 or more is sent in place
        // of the body's own length.
        boolean chunked = withBody && mode == 1;
        StringBuffer h = new StringBuffer();
        h.append(verb).append(' ').append(requestUri).append(" HTTP/1.1\r\n");
        h.append("Host: ").append(t.authority).append("\r\n");
        if (from.length() > 0) {
            h.append("From: ").append(from).append("\r\n");
        }
        if (auth != null) {
            h.append("Authorization: ").append(auth).append("\r\n");
        }
        if (proxyAuth != null) {
            h.append("Proxy-Authorization: ").append(proxyAuth).append("\r\n");
        }
        if (sendCookies && cookies.size() > 0) {
            h.append("Cookie: ").append(cookieHeader()).append("\r\n");
        }
        if (withBody) {
            if (contentType.length() > 0) {
                h.append("Content-Type: ").append(contentType).append("\r\n");
            }
            if (chunked) {
                h.append("Transfer-Encoding: chunked\r\n");
            } else {
                h.append("Content-Length: ").append(contentLength >= 0 ? contentLength : length).append("\r\n");
            }
        }
        // Each non-blank line is sent trimmed; LF alone also separates lines.
        String[] lines = otherHeaders.split("\r?\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().length() > 0) {
                h.append(lines[i].trim()).append("\r\n");
            }
        }
        h.append("\r\n");
        // Kept so the faces can show what was sent.
        requestHead = TextUtil.toBytes(h.toString());
        connection.send(requestHead);
        if (!withBody) {
            return 0;
        }
        transfers[0].expectedSize = length;
        onStartTransfer(0);
        long position = 0;
        try {
            InputStream in = file != null ? (InputStream) new FileInputStream(file) : new ByteArrayInputStream(postData);
            try {
                byte[] buf = new byte[65536];
                // read returns -1 at the end, and with a non-empty buffer never 0, so the loop
                // ends only at the end of the stream.
                for (int n; (n = in.read(buf)) > 0;) {
                    // A copy for each block, so an onTransfer listener can keep it while buf is
                    // reused.
                    byte[] block = Arrays.copyOf(buf, n);
                    if (chunked) {
                        // The chunk size is hex: 65536 bytes go as "10000".
                        connection.send(TextUtil.toBytes(Integer.toHexString(n) + "\r\n"));
                    }
                    connection.send(block);
                    if (chunked) {
                        connection.send(crlf);
                    }
                    position += n;
                    onTransfer(0, position, block);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new DerException(e, 305, "Cannot read file \"" + attachedFile + "\": " + DerException.describe(e));
        }
        if (chunked) {
            // The last chunk, with no trailers.
            connection.send(TextUtil.toBytes("0\r\n\r\n"));
        }
        onEndTransfer(0);
        return position;
    }

    /** Reads a response; false when the connection ended before a status line came. */
    private boolean readResponse(String verb) throws DerException {
        resetResponse();
        String version;
        do {
            String line = connection.readLine();
            // Blank lines before a status line are skipped.
            while (line != null && line.length() == 0) {
                line = connection.readLine();
            }
            if (line == null) {
                return false;
            }
            int sp = line.indexOf(' ');
            try {
                if (!line.startsWith("HTTP/") || sp < 0) {
                    throw new NumberFormatException();
                }
                // The three characters after the first space: "HTTP/1.1 200 OK" gives 200. A short
                // or non-numeric code is error 151.
                statusCode = Integer.parseInt(line.substring(sp + 1, Math.min(line.length(), sp + 4)).trim());
            } catch (RuntimeException e) {
                throw new DerException(151, "Invalid HTTP answer: " + line);
            }
            statusLine = line;
            version = line.substring(0, sp);
            readHeaders();
        } while (statusCode < 200);
        // version.length() + 5 skips the space, the three digits and the next space: "HTTP/1.1 404
        // Not Found" gives "Not Found".
        String reason = statusLine.length() > version.length() + 5 ? statusLine.substring(version.length() + 5) : "";
        onStatus(version, statusCode, reason);
        String conn = header("connection").toLowerCase();
        // HTTP/1.0 keeps the connection only when asked to; later versions keep it unless told to
        // close.
        keepAlive = version.equals("HTTP/1.0") ? conn.indexOf("keep-alive") >= 0 : conn.indexOf("close") < 0;
        // These have no body, whatever Content-Length says.
        if (verb.equals("HEAD") || statusCode == 204 || statusCode == 304) {
            return true;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long length = -1;
        try {
            // Two Content-Length headers, joined with ", ", fail to parse and count as no length.
            length = Long.parseLong(header("content-length"));
        } catch (NumberFormatException e) {
            // no length: chunked, or up to the end of the connection
        }
        transfers[1].expectedSize = length;
        onStartTransfer(1);
        // Chunked takes precedence over any Content-Length.
        if (header("transfer-encoding").toLowerCase().indexOf("chunked") >= 0) {
            while (true) {
                String size = connection.readLine();
                if (size == null) {
                    throw truncated();
                }
                int semi = size.indexOf(';');
                long n;
                try {
                    // Chunk extensions after ';' are ignored: "1a;x=y" is 26 bytes.
                    n = Long.parseLong((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                } catch (NumberFormatException e) {
                    throw new DerException(151, "Invalid chunk size: " + size);
                }
                if (n == 0) {
                    // Trailer lines are read and dropped up to the blank line.
                    for (String trailer = connection.readLine(); trailer != null && trailer.length() > 0;) {
                        trailer = connection.readLine();
                    }
                    break;
                }
                readBody(out, n);
                // The CR LF after each chunk's data.
                connection.readLine();
            }
        } else if (length >= 0) {
            readBody(out, length);
        } else {
            // With no length, the body ends with the connection, which therefore cannot be kept.
            readBody(out, Long.MAX_VALUE);
            keepAlive = false;
        }
        responseBody = out.toByteArray();
        onEndTransfer(1);
        return true;
    }

    private static DerException truncated() {
        return new DerException(151, "The connection closed before the end of the answer.");
    }

    /** Reads n bytes of body, or up to the end of the connection for Long.MAX_VALUE. */
    private void readBody(ByteArrayOutputStream out, long n) throws DerException {
        long left = n;
        while (left > 0) {
            // At most 64 KiB per read; the min is never above 65536, so the cast keeps its value.
            byte[] data = connection.read((int) Math.min(left, 65536));
            // null means the connection ended.
            if (data == null) {
                if (n == Long.MAX_VALUE) {
                    return;
                }
                throw truncated();
            }
            out.write(data, 0, data.length);
            left -= data.length;
            onTransfer(1, out.size(), data);
        }
    }

    private void readHeaders() throws DerException {
        Vector names = new Vector();
        Vector values = new Vector();
        for (String line = connection.readLine(); line != null && line.length() > 0; line = connection.readLine()) {
            // A line starting with a space or tab continues the previous value; before any header
            // it starts a header of its own.
            if ((line.charAt(0) == ' ' || line.charAt(0) == '\t') && values.size() > 0) {
                values.setElementAt(values.lastElement() + " " + line.trim(), values.size() - 1);
            } else {
                names.addElement(HeaderUtil.headerName(line));
                values.addElement(HeaderUtil.headerValue(line));
            }
        }
        // Headers are reported only after all are read, so folded values arrive whole.
        for (int i = 0; i < names.size(); i++) {
            String name = (String) names.elementAt(i);
            String value = (String) values.elementAt(i);
            transferredHeaders += name + ": " + value + "\r\n";
            String key = name.toLowerCase();
            String before = (String) responseHeaders.get(key);
            // Repeats are joined in the table: two Set-Cookie lines give "a=1, b=2", while each
            // still reaches setCookie on its own.
            responseHeaders.put(key, before == null ? value : before + ", " + value);
            onHeader(name, value);
            if (key.equals("content-type")) {
                responseContentType = value;
            } else if (key.equals("set-cookie")) {
                setCookie(value);
            } else if (key.equals("www-authenticate") || key.equals("proxy-authenticate")) {
                challenges.addElement(value);
            }
        }
    }

    /** Keeps a cookie the server set ("name=value; Expires=...; Domain=...; Path=...; Secure"). */
    private void setCookie(String value) {
        String[] parts = value.split(";");
        // Only the first part is the cookie; the rest are attributes.
        int eq = parts[0].indexOf('=');
        // No '=' or an empty name: not a cookie, so nothing is kept or reported.
        if (eq <= 0) {
            return;
        }
        String name = parts[0].substring(0, eq).trim();
        String expires = "";
        String domain = "";
        String path = "";
        boolean secure = false;
        for (int i = 1; i < parts.length; i++) {
            int at = parts[i].indexOf('=');
            String attr = (at < 0 ? parts[i] : parts[i].substring(0, at)).trim();
            String v = at < 0 ? "" : parts[i].substring(at + 1).trim();
            if (attr.equalsIgnoreCase("expires")) {
                expires = v;
            } else if (attr.equalsIgnoreCase("domain")) {
                domain = v;
            } else if (attr.equalsIgnoreCase("path")) {
                path = v;
            } else if (attr.equalsIgnoreCase("secure")) {
                secure = true;
            }
        }
        onSetCookie(name, parts[0].substring(eq + 1).trim(), expires, domain, path, secure);
        try {
            // Only the name and value are kept; expires, domain, path and secure reach onSetCookie
            // only.
            addCookie(name, parts[0].substring(eq + 1).trim());
        } catch (DerException e) {
            // a name the cookie rules do not allow is not kept
        }
    }

    /** The parts of an http or https URL. */
    private static final class Target {

        final String scheme;

        final boolean secure;

        final String host;

        final int port;

        /** Host and port as the Host header gives them. */
        final String authority;

        /** Path and query. */
        final String path;

        Target(String url) throws DerException {
            int sep = url.indexOf("://");
            scheme = sep < 0 ? "" : url.substring(0, sep).toLowerCase();
            if (!scheme.equals("http") && !scheme.equals("https")) {
                throw new DerException(153, "Invalid URL: \"" + url + "\".");
            }
            secure = scheme.equals("https");
            String rest = url.substring(sep + 3);
            // The fragment never goes to the server.
            int hash = rest.indexOf('#');
            if (hash >= 0) {
                rest = rest.substring(0, hash);
            }
            int end = rest.length();
            // The authority ends at the first '/' or '?'.
            for (int i = 0; i < rest.length(); i++) {
                if (rest.charAt(i) == '/' || rest.charAt(i) == '?') {
                    end = i;
                    break;
                }
            }
            // User info up to the last '@' is left out of host and Host header: "u:p@h:8080" gives
            // "h:8080".
            String auth = rest.substring(rest.lastIndexOf('@', end - 1) + 1, end);
            String p = rest.substring(end);
            // An empty path becomes "/", and a bare query gets "/" in front: "h?q" gives "/?q".
            path = p.length() == 0 ? "/" : p.charAt(0) == '?' ? "/" + p : p;
            int colon = auth.lastIndexOf(':');
            // A colon after the last ']' marks a port; one inside brackets belongs to an IPv6
            // address. "[::1]" has no port, while "[::1]:8" has port 8.
            if (colon > auth.lastIndexOf(']')) {
                host = auth.substring(0, colon);
                try {
                    port = Integer.parseInt(auth.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw new DerException(153, "Invalid URL: \"" + url + "\".");
                }
            } else {
                host = auth;
                port = secure ? 443 : 80;
            }
            if (host.length() == 0) {
                throw new DerException(153, "Invalid URL: \"" + url + "\".");
            }
            authority = auth;
        }

        /** The request line's target: the path, or the whole URL for a proxy. */
        String requestUri(boolean absolute) {
            return absolute ? scheme + "://" + authority + path : path;
        }

        /** A Location value made absolute against this URL. */
        String resolve(String location) {
            // Any "://" after the first character makes the location absolute.
            if (location.indexOf("://") > 0) {
                return location;
            }
            // Scheme-relative: keeps this URL's scheme.
            if (location.startsWith("//")) {
                return scheme + ":" + location;
            }
            if (location.startsWith("/")) {
                return scheme + "://" + authority + location;
            }
            int q = path.indexOf('?');
            String dir = (q < 0 ? path : path.substring(0, q));
            // Relative to the path's directory: "b" against "/a/x?q" gives "/a/b". Dot segments
            // are left as they are.
            return scheme + "://" + authority + dir.substring(0, dir.lastIndexOf('/') + 1) + location;
        }
    }

    /** One side's sign-in during a request (the server's or the proxy's): what it sends and how far it went. */
    private final class SignIn {

        private final boolean proxySide;

        private final int scheme;

        private final String name;

        private final String secret;

        /** The Authorization (or Proxy-Authorization) value to send, or null. */
        String header = null;

        /** Challenges answered so far. */
        private int rounds = 0;

        SignIn(boolean proxySide, int scheme, String name, String secret, String verbatim) {
            this.proxySide = proxySide;
            this.scheme = scheme;
            this.name = name;
            this.secret = secret;
            // Basic is built at once, so it goes with the first request.
            if (scheme == 0 && name.length() > 0) {
                header = "Basic " + TextUtil.toAscii(TextUtil.base64Encode(TextUtil.toBytes(name + ":" + secret)));
            }
            // The verbatim value is used only when the scheme built none.
            if (header == null && verbatim.length() > 0) {
                header = verbatim;
            }
        }

        /** Answers the last response's challenge; false when there is nothing (more) to answer with. */
        boolean answer(String verb, String uri, String host) throws DerException {
            // Without a user name only Negotiate can answer.
            if (name.length() == 0 && scheme != 5) {
                return false;
            }
            // Digest answers only once; a second 401 ends the retries.
            if (scheme == 1 && rounds == 0) {
                ProxyAuthenticator digest = new ProxyAuthenticator();
                for (int i = 0; i < challenges.size(); i++) {
                    digest.addChallenge((String) challenges.elementAt(i));
                }
                digest.setCredentials(name, secret);
                try {
                    digest.prepare(verb, uri, emptyData);
                } catch (DerException e) {
                    return false;
                }
                header = digest.getAuthorization();
                rounds++;
                return true;
            }
            if (scheme == 4 || scheme == 5) {
                String protocol = scheme == 4 ? "NTLM" : "Negotiate";
                String token = null;
                for (int i = 0; i < challenges.size() && token == null; i++) {
                    String c = ((String) challenges.elementAt(i)).trim();
                    // The challenge must be the protocol name alone or followed by a space: "NTLM
                    // abc" gives the token "abc", and "NTLMX" does not match.
                    if (c.regionMatches(true, 0, protocol, 0, protocol.length())
                            && (c.length() == protocol.length() || c.charAt(protocol.length()) == ' ')) {
                        token = c.substring(protocol.length()).trim();
                    }
                }
                // A bare challenge after an answer means the server refused it.
                if (token == null || token.length() == 0 && rounds > 0 || rounds > 4) {
                    return false;
                }
                // An empty token from the connection means it cannot answer.
                String next = connection.createAuthToken(protocol, name, secret, host, token);
                if (next.length() == 0) {
                    return false;
                }
                header = protocol + " " + next;
                rounds++;
                return true;
            }
            // Basic, the verbatim value and none answer no challenge, so the request ends at the
            // 401.
            return false;
        }
    }

    // Events: the faces override these.

    public void onConnected(int code, String description) {
    }

    public void onConnectionStatus(String event, int code, String description, String source) {
    }

    public void onDisconnected(int code, String description) {
    }

    public void onError(int code, String description) {
    }

    /** The status line: "HTTP/1.1", 200, "OK". */
    public void onStatus(String httpVersion, int code, String description) {
    }

    public void onHeader(String name, String value) {
    }

    public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    }

    /** A redirect to location; setting accept[0] follows it. */
    public void onRedirect(String location, boolean[] accept) {
    }

    /** A body transfer starts: direction 0 the request body, 1 the response body. */
    public void onStartTransfer(int direction) {
    }

    /** Bytes of a body went or came; position counts them from the start of the body. */
    public void onTransfer(int direction, long position, byte[] data) {
    }

    public void onEndTransfer(int direction) {
    }

    /** A request body was sent and answered: the file it came from ("" for PostData), its size, the status line, the URL. */
    public void onUploadStatus(String localFile, int bytesSent, String serverResponse, String serverFile) {
    }

    /**
     * The server's TLS certificate (its encoding and what the connection tells of it), after the
     * connection judged it (see SSLCert); setting accept[0] takes or refuses it.
     */
    public void fireServerAuthentication(byte[] certificate, String host, String info, String status, boolean[] accept) {
    }
}
