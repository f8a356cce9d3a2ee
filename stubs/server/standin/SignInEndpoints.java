/*
 * Answers, in memory, the steps a client walks through to sign in: the realm lookup says whether a
 * login is managed or federated; a federated user trades name and password at the federation path
 * for a SAML assertion; rst2 trades a managed user's password, or that assertion, for a compact
 * ticket; idcrl.svc trades the ticket for an SPOIDCRL cookie; and Login trades a password straight
 * for a FedAuth cookie. The assertions, tokens and cookies maps link these steps, each mapping a
 * random value to its user, and user() looks up the cookie map for later requests.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the Excel Services stand-in (see README): the sign-in services of SharePoint Online and
 * of a forms site, and the SOAP service that tells who signed in. Its users are user name →
 * password; those of the federated domain sign in at the stand-in's federation server.
 * <ul>
 * <li>GetUserRealm.srf (POST login=...&amp;xml=1): RealmInfo, Managed or Federated (with the
 * STSAuthURL of the federation server below);</li>
 * <li>adfs/services/trust/2005/usernamemixed: WS-Trust 2005/02 with a UsernameToken; gives an
 * (unsigned) SAML 1.1 assertion, or a fault (HTTP 500);</li>
 * <li>rst2.srf: WS-Trust with a UsernameToken of a managed user or an assertion the federation
 * server issued, for AppliesTo sharepoint.com; gives a BinarySecurityToken, or a fault (HTTP 200,
 * as that service sends them);</li>
 * <li>.../_vti_bin/idcrl.svc/ (GET, Authorization: BPOSIDCRL token): sets the SPOIDCRL cookie;</li>
 * <li>a request with X-IDCRL_ACCEPTED and no cookie: 401 with the IDCRL parameters;</li>
 * <li>_vti_bin/authentication.asmx Login (anonymous): the FedAuth cookie, or an error code;</li>
 * <li>_vti_bin/UserGroup.asmx GetCurrentUserInfo (signed in): the user the request signed in as
 * (by its cookie, or the site's NTLM/Basic user); another method is a SOAP fault.</li>
 * </ul>
 * Tokens, assertions and cookies are random and remembered with their user.
 */
public class SignInEndpoints {

    static final String TRUST = "http://schemas.xmlsoap.org/ws/2005/02/trust";
    static final String SECEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    static final String UTILITY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";
    static final String SP_NS = "http://schemas.microsoft.com/sharepoint/soap/";
    static final String ADFS_PATH = "/adfs/services/trust/2005/usernamemixed";
    static final String ROOT_DOMAIN = "sharepoint.com";

    private final Map<String, String> users;
    private final String federatedDomain;
    private final Map<String, String> assertions = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final Map<String, String> cookies = new HashMap<String, String>();

    /** users: name → password; federatedDomain: the domain (after '@') whose users sign in at the federation server. */
    public SignInEndpoints(Map<String, String> users, String federatedDomain) {
        this.users = users;
        this.federatedDomain = federatedDomain.toLowerCase();
    }

    /** Answers the sign-in services, which need no sign-in; false for other requests. */
    public boolean answerBeforeSignIn(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String lower = path.toLowerCase();
        if (lower.endsWith("/getuserrealm.srf")) {
            realm(ex);
        } else if (lower.endsWith(ADFS_PATH)) {
            adfs(ex);
        } else if (lower.endsWith("/rst2.srf")) {
            rst2(ex);
        } else if (lower.endsWith("/_vti_bin/idcrl.svc/")) {
            idcrl(ex);
        } else if (lower.endsWith("/_vti_bin/authentication.asmx") && "Login".equals(soapMethod(ex))) {
            login(ex);
        } else if ("t".equals(ex.getRequestHeaders().getFirst("X-IDCRL_ACCEPTED")) && user(ex) == null) {
            String params = "IDCRL Type=\"BPOSIDCRL\", EndPoint=\"/_vti_bin/idcrl.svc/\", RootDomain=\"" + ROOT_DOMAIN + "\", Policy=\"MBI\"";
            ex.getResponseHeaders().set("X-IDCRL_AUTH_PARAMS_V1", params);
            ex.getResponseHeaders().set("WWW-Authenticate", params);
            ExcelServicesStandIn.send(ex, 401, "text/plain", "401 UNAUTHORIZED");
        } else {
            return false;
        }
        return true;
    }

    /** Whether the request carries a cookie these services issued. */
    public boolean signedIn(HttpExchange ex) {
        return user(ex) != null;
    }

    /** Answers UserGroup.asmx for a signed-in request; windowsUser is the one an NTLM or Basic sign-in stands for. */
    public boolean answer(HttpExchange ex, String windowsUser) throws Exception {
        if (!ex.getRequestURI().getPath().toLowerCase().endsWith("/_vti_bin/usergroup.asmx")) {
            return false;
        }
        String method = soapMethod(ex);
        if (!"GetCurrentUserInfo".equals(method)) {
            soapFault(ex, "Server did not recognize the value of HTTP Header SOAPAction: "
                    + ex.getRequestHeaders().getFirst("SOAPAction").replace("\"", "") + ".");
            return true;
        }
        String name = user(ex) != null ? user(ex) : windowsUser != null ? NtlmCheck.DOMAIN + "\\" + windowsUser : "anonymous";
        // The ID is the name's hash modulo 1000, so a name gets the same ID on every call, and
        // Email is the name itself or empty; the real service gives the user's ID and e-mail
        // address as stored for the site.
        ExcelServicesStandIn.send(ex, 200, "text/xml; charset=utf-8", soapEnvelope("<GetCurrentUserInfoResponse xmlns=\"" + SP_NS + "directory/\">"
                + "<GetCurrentUserInfoResult><GetUserInfo><User ID=\"" + (Math.abs(name.hashCode()) % 1000) + "\" Name=\"" + escape(name)
                + "\" LoginName=\"" + escape(name) + "\" Email=\"" + escape(name.contains("@") ? name : "") + "\"/></GetUserInfo>"
                + "</GetCurrentUserInfoResult></GetCurrentUserInfoResponse>"));
        return true;
    }

    /** The user of the request's SPOIDCRL or FedAuth cookie, or null. */
    private String user(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String user = cookies.get(pair.trim());
                if (user != null) {
                    return user;
                }
            }
        }
        return null;
    }

    private boolean federated(String user) {
        return user.toLowerCase().endsWith("@" + federatedDomain);
    }

    private boolean passwordMatches(String user, String password) {
        return password != null && password.equals(users.get(user));
    }

    private void realm(HttpExchange ex) throws IOException {
        String login = "";
        for (String pair : new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("login=")) {
                login = URLDecoder.decode(pair.substring(6), "UTF-8");
            }
        }
        String domain = login.substring(login.indexOf('@') + 1);
        StringBuilder sb = new StringBuilder("<RealmInfo Success=\"true\"><Login>").append(escape(login)).append("</Login>");
        // Any login outside the federated domain is reported as Managed with Success true here,
        // even an empty login or an unknown domain, whereas the real realm service answers
        // NameSpaceType Unknown for a domain it does not know.
        if (federated(login)) {
            sb.append("<NameSpaceType>Federated</NameSpaceType><DomainName>").append(escape(domain)).append("</DomainName>")
                    .append("<IsFederatedNS>true</IsFederatedNS><STSAuthURL>http://").append(ex.getRequestHeaders().getFirst("Host"))
                    .append(ADFS_PATH).append("</STSAuthURL>");
        } else {
            sb.append("<NameSpaceType>Managed</NameSpaceType><DomainName>").append(escape(domain)).append("</DomainName>")
                    .append("<IsFederatedNS>false</IsFederatedNS>");
        }
        ExcelServicesStandIn.send(ex, 200, "text/xml; charset=utf-8", sb.append("</RealmInfo>").toString());
    }

    private void adfs(HttpExchange ex) throws Exception {
        Document doc = parse(ex.getRequestBody());
        String user = text(doc, SECEXT, "Username");
        if (!federated(user) || !passwordMatches(user, text(doc, SECEXT, "Password"))) {
            ExcelServicesStandIn.send(ex, 500, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\"><s:Body>"
                    + "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en-US\">ID3242: The security token"
                    + " could not be authenticated or authorized.</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
            return;
        }
        String id = "_" + UUID.randomUUID();
        assertions.put(id, user);
        String now = time(0);
        String issuer = "http://" + ex.getRequestHeaders().getFirst("Host") + "/adfs/services/trust";
        String assertion = "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"" + id + "\" Issuer=\"" + issuer
                + "\" IssueInstant=\"" + now + "\" xmlns:saml=\"" + SAML + "\"><saml:Conditions NotBefore=\"" + now + "\" NotOnOrAfter=\""
                + time(60) + "\"><saml:AudienceRestrictionCondition><saml:Audience>" + escape(text(doc, "http://www.w3.org/2005/08/addressing", "Address"))
                + "</saml:Audience></saml:AudienceRestrictionCondition></saml:Conditions><saml:AttributeStatement><saml:Subject>"
                + "<saml:NameIdentifier Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified\">" + escape(user)
                + "</saml:NameIdentifier></saml:Subject><saml:Attribute AttributeName=\"UPN\" AttributeNamespace=\"http://schemas.xmlsoap.org/claims\">"
                + "<saml:AttributeValue>" + escape(user) + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement>"
                + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\" AuthenticationInstant=\""
                + now + "\"><saml:Subject><saml:NameIdentifier>" + escape(user) + "</saml:NameIdentifier></saml:Subject>"
                + "</saml:AuthenticationStatement></saml:Assertion>";
        ExcelServicesStandIn.send(ex, 200, "application/soap+xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Body><t:RequestSecurityTokenResponse xmlns:t=\"" + TRUST + "\">"
                + "<t:Lifetime><wsu:Created xmlns:wsu=\"" + UTILITY + "\">" + now + "</wsu:Created><wsu:Expires xmlns:wsu=\"" + UTILITY + "\">"
                + time(60) + "</wsu:Expires></t:Lifetime><t:RequestedSecurityToken>" + assertion + "</t:RequestedSecurityToken>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityTokenResponse></s:Body></s:Envelope>");
    }

    private void rst2(HttpExchange ex) throws Exception {
        Document doc = parse(ex.getRequestBody());
        String user = null;
        NodeList issued = doc.getElementsByTagNameNS(SAML, "Assertion");
        if (issued.getLength() > 0) {
            // Only the AssertionID is looked up: the assertion's NotOnOrAfter is not checked, and
            // nothing removes an entry from assertions, so an assertion keeps signing in after its
            // hour, unlike a real token service, which rejects expired assertions.
            user = assertions.get(((Element) issued.item(0)).getAttribute("AssertionID"));
        } else {
            String name = text(doc, SECEXT, "Username");
            // The request's timestamp must not have expired (both are UTC xsd:dateTime, so they compare as text).
            boolean fresh = text(doc, UTILITY, "Expires").compareTo(time(0)) > 0;
            user = fresh && !federated(name) && passwordMatches(name, text(doc, SECEXT, "Password")) ? name : null;
        }
        String appliesTo = text(doc, "http://www.w3.org/2005/08/addressing", "Address");
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?><S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsse=\""
                + SECEXT + "\" xmlns:wsu=\"" + UTILITY + "\" xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:wsp=\""
                + "http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:wst=\"" + TRUST + "\" xmlns:psf=\""
                + "http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\"><S:Body>";
        if (user == null || !appliesTo.equals(ROOT_DOMAIN)) {
            String text = user == null ? "The entered and stored passwords do not match." : "The AppliesTo " + appliesTo + " is not known.";
            ExcelServicesStandIn.send(ex, 200, "application/soap+xml; charset=utf-8", envelope + "<S:Fault><S:Code><S:Value>S:Sender</S:Value><S:Subcode>"
                    + "<S:Value>wst:FailedAuthentication</S:Value></S:Subcode></S:Code><S:Reason><S:Text xml:lang=\"en-US\">Authentication"
                    + " Failure</S:Text></S:Reason><S:Detail><psf:error><psf:value>0x80048821</psf:value><psf:internalerror>"
                    + "<psf:code>0x80041012</psf:code><psf:text>" + escape(text) + "</psf:text></psf:internalerror></psf:error></S:Detail>"
                    + "</S:Fault></S:Body></S:Envelope>");
            return;
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tokens.put(ticket, user);
        String token = "t=" + ticket + "&amp;p=";
        ExcelServicesStandIn.send(ex, 200, "application/soap+xml; charset=utf-8", envelope + "<wst:RequestSecurityTokenResponse><wst:TokenType>urn:passport:compact"
                + "</wst:TokenType><wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + ROOT_DOMAIN + "</wsa:Address></wsa:EndpointReference>"
                + "</wsp:AppliesTo><wst:Lifetime><wsu:Created>" + time(0) + "</wsu:Created><wsu:Expires>" + time(60) + "</wsu:Expires>"
                + "</wst:Lifetime><wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\">" + token
                + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
    }

    private void idcrl(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // The ticket is the t= part of the compact token, up to the next '&'.
        String token = auth != null && auth.startsWith("BPOSIDCRL t=") ? auth.substring(12).trim() : "";
        String user = tokens.get(token.indexOf('&') < 0 ? token : token.substring(0, token.indexOf('&')));
        if (user == null) {
            ExcelServicesStandIn.send(ex, 401, "text/plain", "401 UNAUTHORIZED");
            return;
        }
        String cookie = "SPOIDCRL=" + UUID.randomUUID().toString().replace("-", "");
        cookies.put(cookie, user);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("UTC"));
        ex.getResponseHeaders().add("Set-Cookie", cookie + "; path=/; expires=" + http.format(new Date(System.currentTimeMillis() + 3600000L))
                + "; HttpOnly");
        ExcelServicesStandIn.send(ex, 200, null, null);
    }

    private void login(HttpExchange ex) throws Exception {
        Document doc = parse(ex.getRequestBody());
        String user = text(doc, SP_NS, "username");
        String result;
        if (passwordMatches(user, text(doc, SP_NS, "password"))) {
            String cookie = "FedAuth=" + UUID.randomUUID().toString().replace("-", "");
            cookies.put(cookie, user);
            ex.getResponseHeaders().add("Set-Cookie", cookie + "; path=/; HttpOnly");
            result = "<CookieName>FedAuth</CookieName><ErrorCode>NoError</ErrorCode><TimeoutSeconds>1800</TimeoutSeconds>";
        } else {
            result = "<ErrorCode>PasswordNotMatch</ErrorCode>";
        }
        ExcelServicesStandIn.send(ex, 200, "text/xml; charset=utf-8", soapEnvelope("<LoginResponse xmlns=\"" + SP_NS + "\"><LoginResult>" + result
                + "</LoginResult></LoginResponse>"));
    }

    /** The method a SOAP 1.1 request names in its SOAPAction header. */
    private static String soapMethod(HttpExchange ex) {
        String action = ex.getRequestHeaders().getFirst("SOAPAction");
        action = action == null ? "" : action.replace("\"", "");
        return action.substring(action.lastIndexOf('/') + 1);
    }

    private static void soapFault(HttpExchange ex, String message) throws IOException {
        ExcelServicesStandIn.send(ex, 500, "text/xml; charset=utf-8", soapEnvelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring><detail/></soap:Fault>"));
    }

    private static String soapEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>";
    }

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(readAll(in)));
    }

    /** The text of the last element of that namespace and name (the innermost Address is AppliesTo's), or "". */
    private static String text(Document doc, String ns, String name) {
        NodeList list = doc.getElementsByTagNameNS(ns, name);
        Node n = list.getLength() > 0 ? list.item(list.getLength() - 1) : null;
        return n == null ? "" : n.getTextContent().trim();
    }

    /** UTC time, minutes from now, as xsd:dateTime. */
    private static String time(int minutes) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(System.currentTimeMillis() + minutes * 60000L));
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
