package ZalriVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A SOAP client on the HTTP engine: a call is a method (Method, in the namespace MethodUri, with
 * the SOAPAction header SoapAction) with its parameters (addParam, addBinaryParam), sent by
 * {@link #sendSoapRequest} as a POST of the envelope {@link #buildEnvelope} writes to Url. The
 * answer is parsed into a document read through an XPath cursor (setXPath, getXText...); a
 * soap:Fault in it (SOAP 1.1 faultcode/faultstring/faultactor/detail, or SOAP 1.2
 * Code/Reason/Role/Detail) fills the Fault fields and throws a ServiceException with the fault
 * string and the HTTP status as code. An answer that is not XML throws ServiceException 201, or
 * the HTTP status with its text when that was an error; other failures of the request keep the
 * engine's code.
 * <p>
 * RequestType 1 (the default) sends SOAP 1.1 (text/xml and a SOAPAction header), 2 SOAP 1.2
 * (application/soap+xml with the action as a parameter). The method element is written with
 * the prefix MethodNamespacePrefix ("m") when MethodUri is set; with an empty prefix its
 * namespace is the default one, so the parameters are in it too.
 */
public class SoapClientBase extends HttpClientBase {

    /** The envelope of the last request. */
    protected TextBuffer requestBody = new TextBuffer();

    /** The body of the last answer. */
    protected byte[] responseData = emptyData;

    /**
     * Sign-in settings and state a client hands on to the requests it makes on its own (such as a
     * sign-in to a federation server); the engine itself signs in with User, Password and
     * AuthScheme.
     */
    protected Object authConfig;

    protected Object authContext;

    private String method = "";

    private String methodUri = "";

    private String soapAction = "";

    /**
     * The default prefix "m" gives method elements such as m:GetQuote once MethodUri is set.
     */
    private String methodPrefix = "m";

    private int requestType = 1;

    private final Vector paramNames = new Vector();

    private final Vector paramValues = new Vector();

    private String faultCode = "";

    private String faultString = "";

    private String faultActor = "";

    private String faultDetail = "";

    private boolean transferredRequest = false;

    /**
     * One document is reset for each answer, not replaced.
     */
    private final XmlDocument response;

    /** The settings getConnectionSettings hands on: the way to the server, not the sign-in. */
    private static final String[] CONNECTION_SETTINGS = {"Timeout", "ProxyServer", "ProxyPort", "ProxyUser", "ProxyPassword",
        "ProxyAuthScheme", "ProxySSLType", "FirewallType", "FirewallHost", "FirewallPort", "FirewallUser", "FirewallPassword"};

    public SoapClientBase(Object owner, Object context) {
        super(owner, context);
        response = new XmlDocument(null, context);
    }

    /**
     * Clears the call (method, namespace, action, parameters, fault, answer), the request
     * (doAction 4: URL, body, content type, other headers) and the Authorization value. The
     * sign-in scheme, user, password and cookies stay.
     */
    public void setDefaults() {
        method = "";
        methodUri = "";
        soapAction = "";
        methodPrefix = "m";
        requestType = 1;
        paramNames.removeAllElements();
        paramValues.removeAllElements();
        clearFault();
        requestBody.clear();
        responseData = emptyData;
        response.reset();
        doAction(4);
        setAuthorization("");
    }

    /**
     * Settings of the SOAP client: MethodNamespacePrefix, TransferredRequest (keeps the request
     * head for the full request text); the others go to the HTTP engine.
     */
    @Override
    protected String handleConfig(ConfigProperty prp) throws DerException {
        if (prp.matches("MethodNamespacePrefix")) {
            if (prp.isGet()) {
                return methodPrefix;
            }
            methodPrefix = prp.getString();
        } else if (prp.matches("TransferredRequest")) {
            if (prp.isGet()) {
                return transferredRequest ? "on" : "off";
            }
            transferredRequest = prp.getBoolean();
        } else {
            return super.handleConfig(prp);
        }
        // A set returns "".
        return "";
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String value) {
        method = TextUtil.nullToEmpty(value);
    }

    /** The namespace URI of the method element. */
    public String getMethodUri() {
        return methodUri;
    }

    public void setMethodUri(String value) {
        methodUri = TextUtil.nullToEmpty(value);
    }

    public String getSoapAction() {
        return soapAction;
    }

    public void setSoapAction(String value) {
        soapAction = TextUtil.nullToEmpty(value);
    }

    /** 1 SOAP 1.1, 2 SOAP 1.2. */
    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int value) {
        requestType = value;
    }

    public boolean isTransferredRequest() {
        return transferredRequest;
    }

    /** Adds a parameter; the value is XML content, written as it is (escape text first). */
    public void addParam(String name, String value) {
        paramNames.addElement(name);
        // The name is not checked; a null value is stored as "".
        paramValues.addElement(TextUtil.nullToEmpty(value));
    }

    /** Adds a parameter holding the first length bytes of data, in base64. */
    public void addBinaryParam(String name, byte[] data, int length) {
        // A length of data.length or more sends the whole array; length 3 of a 5-byte array sends
        // 3 bytes, which is 4 base64 characters.
        byte[] part = length < data.length ? java.util.Arrays.copyOf(data, length) : data;
        addParam(name, TextUtil.toAscii(java.util.Base64.getEncoder().encode(part)));
    }

    /** Writes the request envelope: the method element with its parameters in the body. */
    protected void buildEnvelope(StringBuffer buffer) {
        String envelopeNs = requestType == 2 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        // The prefix is used only when both it and MethodUri are set; otherwise the element is the
        // bare method name.
        String tag = methodPrefix.length() > 0 && methodUri.length() > 0 ? methodPrefix + ":" + method : method;
        String paramPrefix = methodPrefix.length() > 0 && methodUri.length() > 0 ? methodPrefix + ":" : "";
        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        buffer.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        buffer.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"").append(envelopeNs).append("\">");
        buffer.append("<soap:Body><").append(tag);
        if (methodUri.length() > 0) {
            // An empty prefix declares the default namespace, so the unprefixed parameters fall
            // into it too.
            buffer.append(methodPrefix.length() > 0 ? " xmlns:" + methodPrefix + "=\"" : " xmlns=\"");
            // Only the namespace URI is escaped; the method name, the parameter names and the
            // parameter values are written as they stand.
            buffer.append(escape(methodUri)).append('"');
        }
        buffer.append('>');
        for (int i = 0; i < paramNames.size(); i++) {
            String name = paramPrefix + paramNames.elementAt(i);
            buffer.append('<').append(name).append('>').append(paramValues.elementAt(i)).append("</").append(name).append('>');
        }
        buffer.append("</").append(tag).append("></soap:Body></soap:Envelope>");
    }

    /** Runs just before a SOAP request goes out, with the method name; flags[0] is set. */
    public void beforeRequest(String name, boolean[] flags) {
    }

    /** Sends the call to Url and reads the answer (see the class description). */
    public void sendSoapRequest() throws ServiceException {
        StringBuffer envelope = new StringBuffer();
        buildEnvelope(envelope);
        requestBody.set(envelope.toString());
        // Cleared before sending, so an earlier fault is not left behind when this request fails.
        clearFault();
        beforeRequest(method, new boolean[] {true});
        setPostData(requestBody.getBytes());
        // The caller's headers are saved so that the SOAPAction header is added for this request
        // only and then restored in the finally block.
        String headers = getOtherHeaders();
        if (requestType == 2) {
            // SOAP 1.2 carries the action as a content-type parameter and sends no SOAPAction
            // header.
            setContentType("application/soap+xml; charset=utf-8; action=\"" + soapAction + "\"");
        } else {
            setContentType("text/xml; charset=utf-8");
            setOtherHeaders("SOAPAction: \"" + soapAction + "\"\r\n" + headers);
        }
        try {
            doAction(2);
        } catch (EncodingException e) {
            // With an error status, the body is still read, because a SOAP fault usually comes
            // with status 500.
            if (getStatusCode() < 400) {
                throw new ServiceException(e.getCode(), e.getMessage());
            }
            // An error status: the answer may be a fault, read below.
        } catch (DerException e) {
            throw new ServiceException(e.getCode(), e.getMessage());
        } finally {
            // Restores the caller's headers even when the request fails.
            setOtherHeaders(headers);
        }
        responseData = getResponseBody();
        try {
            loadResponse(responseData);
        } catch (ServiceException e) {
            // A non-XML answer with an error status reports the HTTP status instead of 201;
            // "HTTP/1.1 500 Internal Server Error" gives the text "500 Internal Server Error".
            if (e.getCode() == 201 && getStatusCode() >= 400) {
                throw new ServiceException(getStatusCode(), getStatusLine().substring(getStatusLine().indexOf(' ') + 1));
            }
            throw e;
        }
        // An XML answer without a fault can still carry an error status; an answer with a fault
        // has already thrown in loadResponse.
        if (getStatusCode() >= 400) {
            throw new ServiceException(getStatusCode(), getStatusLine().substring(getStatusLine().indexOf(' ') + 1));
        }
    }

    /** Parses an answer into the document the XPath cursor reads, and reports a fault in it. */
    public void loadResponse(byte[] data) throws ServiceException {
        clearFault();
        response.reset();
        try {
            response.parse(TextUtil.toText(data));
        } catch (DerException e) {
            throw new ServiceException(201, "The answer is not valid XML: " + e.getMessage());
        }
        // With no Fault element, the answer is a normal one and nothing is thrown.
        if (!response.hasPath("/Envelope/Body/Fault")) {
            return;
        }
        // Each field tries the SOAP 1.1 name first, then the SOAP 1.2 one.
        faultCode = text("/Envelope/Body/Fault/faultcode", "/Envelope/Body/Fault/Code/Value");
        faultString = text("/Envelope/Body/Fault/faultstring", "/Envelope/Body/Fault/Reason/Text");
        faultActor = text("/Envelope/Body/Fault/faultactor", "/Envelope/Body/Fault/Role");
        StringBuffer detail = new StringBuffer();
        // The SOAP 1.1 name detail is tried first, then the SOAP 1.2 name Detail.
        String path = response.hasPath("/Envelope/Body/Fault/detail") ? "/Envelope/Body/Fault/detail" : "/Envelope/Body/Fault/Detail";
        if (response.hasPath(path)) {
            detailText(response.selectPath(path), detail);
        }
        faultDetail = detail.toString();
        // The cursor is moved back to the envelope, so reads after a fault start from the root.
        response.selectPath("/Envelope");
        // The message is the fault string, or the fault code when that is empty; the code is the
        // HTTP status.
        throw new ServiceException(getStatusCode(), faultString.length() > 0 ? faultString : faultCode);
    }

    /** The text at the first of two paths that exists, trimmed; "". */
    private String text(String path, String other) {
        if (response.hasPath(path)) {
            return response.selectPath(path).getText().trim();
        }
        // Gives "" when neither path exists.
        return response.hasPath(other) ? response.selectPath(other).getText().trim() : "";
    }

    /** The texts of the elements under a fault's detail, joined with spaces. */
    private static void detailText(XPathNode node, StringBuffer sb) {
        String t = node.getText().trim();
        if (t.length() > 0) {
            // An element's own text comes before its children's, depth first: a detail with text
            // "a" and a child with "b" gives "a b".
            sb.append(sb.length() > 0 ? " " : "").append(t);
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            detailText(node.getChildAt(i), sb);
        }
    }

    private void clearFault() {
        faultCode = "";
        faultString = "";
        faultActor = "";
        faultDetail = "";
    }

    public String getFaultCode() {
        return faultCode;
    }

    public String getFaultString() {
        return faultString;
    }

    public String getFaultActor() {
        return faultActor;
    }

    /** The texts of the fault's detail elements, joined with spaces. */
    public String getFaultDetail() {
        return faultDetail;
    }

    /** The envelope of the last request. */
    public String getRequestXml() {
        return requestBody.getText();
    }

    /** The last answer, as text. */
    public String getResponseXml() {
        return TextUtil.toText(responseData);
    }

    // The XPath cursor over the last answer (see XmlDocument for the paths).

    public boolean hasXPath(String path) {
        return response.hasPath(path);
    }

    /** @throws EncodingException 207 when no element is at the path */
    public void setXPath(String path) {
        response.selectPath(path);
    }

    public String getXPath() {
        return response.getCurrentPath();
    }

    /** The text of the selected element. */
    public String getXText() {
        return response.getText();
    }

    /** The qualified name of the selected element. */
    public String getXElement() {
        return response.getElementName();
    }

    /** The selected element as it stands in the answer, markup included. */
    public String getXSubTree() {
        return response.getSubTree();
    }

    public int getXChildrenCount() {
        return response.getChildCount();
    }

    /** The value of the selected element's attribute with this (qualified or local) name, or "". */
    public String getXPathValue(String attribute) {
        return response.getAttribute(attribute);
    }

    /**
     * The settings that lead to the server (timeout, HTTP proxy, firewall) by name, for another
     * request to take on (see HttpRequest.setConnectionSettings).
     */
    public Hashtable getConnectionSettings() {
        Hashtable settings = new Hashtable();
        for (int i = 0; i < CONNECTION_SETTINGS.length; i++) {
            // The value of each setting is read through config, under the same name.
            settings.put(CONNECTION_SETTINGS[i], config(CONNECTION_SETTINGS[i]));
        }
        return settings;
    }

    // Text helpers of the SOAP clients; null counts as "".

    protected static int textLength(String s) {
        return s == null ? 0 : s.length();
    }

    /** Compares, case included: 0 when equal, as String.compareTo. */
    protected static int compareText(String a, String b) {
        return TextUtil.nullToEmpty(a).compareTo(TextUtil.nullToEmpty(b));
    }

    /** Compares ignoring case: 0 when equal. */
    protected static int compareNoCase(String a, String b) {
        return TextUtil.nullToEmpty(a).compareToIgnoreCase(TextUtil.nullToEmpty(b));
    }

    /** The number the text starts with, 0 when there is none. */
    protected static int toInt(String s) {
        TextBuffer b = new TextBuffer();
        b.set(s);
        return b.toInt();
    }

    private static String escape(String s) {
        TextBuffer b = new TextBuffer();
        b.appendEscaped(s);
        return b.getText();
    }
}
