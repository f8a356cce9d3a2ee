/*
 * Fetches SAML assertions and WS-Trust security tokens over the inherited HTTP client, then parses
 * an assertion into fields and a list of claims. requestAssertion finds an STS logon URL, posts an
 * issue request, takes the RequestedSecurityToken content from the SOAP reply and passes it to
 * setAssertion. setAssertion clears the claims and then runs loadAssertion, parseAssertionXml and
 * verifyAssertion in that order, all on the shared xmlParser. obtainRequestToken chains an issue
 * request, a header probe that fills the idcrl fields and a second token request;
 * getSPOnlineCookie needs the token and endpoint that call leaves behind. Every HTTP exchange is
 * appended to rawRequest and rawResponse, which handleConfig exposes.
 */
package ZalriVia;

import java.util.Vector;

/**
 * A class for working with SAML and WS-Trust.
 * The methods in this class can be used to obtain SAML assertions from a Security Token Service (STS) and to parse them.
 * <p>
 * Use the {@link #requestAssertion()} or {@link #parseAssertion(String)} methods to set the assertion. Use the
 * {@link #getDecryptedAssertion()} method to get the decrypted assertion.
 * Use the {@link #obtainRequestToken()} method to request a token from the Security Token Service and
 * {@link #getRequestToken()} to read it.
 * <p>
 * Once an assertion is set, its nodes can be selected with {@link #setXPath(String)} and read with
 * {@link #getXPath()}, {@link #getAttributes()}, {@link #getChildren()}, {@link #getElementName()},
 * {@link #getNamespace()}, {@link #getParentName()}, {@link #getPrefix()}, {@link #getSubtree()} and {@link #getText()}.
 */
public class SamlTokenClient extends HttpClientBase implements ComponentEventListener {

    /**
     * Passed to DateConverter.add in getLifetimes to build the expiry value sent in the second
     * token request.
     */
    private int timeZoneOffset = 5;
    /**
     * Code given to the exception that requestAssertion throws when no STS logon URL can be found.
     */
    private static int errorCode = 603;

    private String applicationUrn = "";
    private String assertion = "";
    /**
     * Besides its setter, readAssertionInfo fills this with the assertion's AssertionID (SAML 1.x)
     * or ID (SAML 2.0).
     */
    private String relyingParty = "";
    /**
     * readAssertionInfo fills this with the assertion's IssueInstant attribute.
     */
    private String securityToken = "";
    /**
     * After an assertion is parsed this holds its issuer, and the claim-building methods pass it
     * to every Claim. It is separate from the inherited password that the request methods read
     * through super.getPassword().
     */
    private String password = "";
    /**
     * readConditions fills this with the Conditions element's NotBefore attribute.
     */
    private String stsAddress = "";
    /**
     * readConditions fills this with the Conditions element's NotOnOrAfter attribute.
     */
    private String serviceNamespace = "";
    /**
     * Cleared by setAssertion; set from NameID for SAML 2.0, or from the first value of the
     * nameClaimType attribute for SAML 1.x.
     */
    private String nameIdentifier = "";
    /**
     * 0 means SAML 1.x and 1 means SAML 2.0. parseAssertionXml overwrites it from the assertion's
     * namespace, and every statement reader branches on it.
     */
    private int samlVersion;
    private String assertionVersion;
    private int stsType;
    /**
     * Holds Claim objects in document order. setAssertion replaces it with a new Vector, so a
     * reference taken earlier from getClaims keeps the previous assertion's claims.
     */
    private Vector claims;
    private Certificate2 encryptionKey;
    private String stsUrl = "";
    private String appliesTo = "";
    private String logonUrl = "";
    private Certificate2 samlToken;
    private String userRealm = "";
    /**
     * Equal to assertion when the input has no EncryptedAssertion root; otherwise the decryptor's
     * output. This string is what parseAssertionXml and verifyAssertion read.
     */
    private String decryptedAssertion = "";
    private String requestToken = "";
    /**
     * Switched through the DecryptAssertion config setting; it only decides which string
     * getAssertion returns.
     */
    private boolean decryptAssertion;
    /**
     * Log of the request side of each HTTP exchange. It is replaced at the start of
     * requestAssertion and obtainRequestToken, so it covers one such operation plus later appends.
     */
    private StringBuffer rawRequest;
    private StringBuffer rawResponse;
    /**
     * In SAML 1.x attribute statements, the first value of an attribute with this type becomes
     * nameIdentifier if none was set yet.
     */
    private String nameClaimType = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
    /**
     * Together with the next three fields, written only by readIdcrlParams. They are read by the
     * second token request in requestSecurityToken and by getSPOnlineCookie.
     */
    private String idcrlType = "";
    private String idcrlEndpoint = "";
    private String idcrlRootDomain = "";
    private String idcrlPolicy = "";


    /**
     * Holds the DOM of the current assertion. The parsing steps and the public navigation methods
     * all move its one current path, so they share position state.
     */
    private XmlDocument xmlParser;
    private ClientContext clientContext;

    /**
     * Create a new SamlTokenClient object to work with SAML and WS-Trust.
     *
     * @param _context        The context object.
     * @param _xmlParsSetings The XML parser settings.
     */
    public SamlTokenClient(Object _context, Object _xmlParsSetings) {
        super(_context, _xmlParsSetings);

        // This object is passed to the parser as its first argument, which matches the listener
        // interface this class implements.
        xmlParser = new XmlDocument(this, _xmlParsSetings);
        // DOM building keeps the parsed tree so that setXPath, getChild and getAttributes can walk
        // it after parse returns.
        xmlParser.setBuildDom(true);
        // The context is kept only when it is a ClientContext; for any other object the field is
        // null.
        clientContext = _context instanceof ClientContext ? (ClientContext) _context : null;

        claims = new Vector();
        samlVersion = 0;
    }

    /**
     * Gets the application URN which is the Application URI.
     *
     * @return A String containing the application URN.
     */
    public String getApplicationUrn() {
        return applicationUrn;
    }

    /**
     * Sets the application URN.
     *
     * @param _applicationUrn A String containing the application URN.
     */
    public void setApplicationUrn(String _applicationUrn) {
        applicationUrn = _applicationUrn;
    }

    /**
     * Gets the assertion.
     * When assertion decryption is enabled the decrypted assertion is returned.
     *
     * @return A String containing the assertion
     */
    public String getAssertion() {
        // With decryption off this still returns the raw input, even when that input was an
        // EncryptedAssertion.
        if (decryptAssertion) {
            return decryptedAssertion;
        } else {
            return assertion;
        }
    }

    /**
     * Sets the assertion.
     * The assertion is decrypted if it is encrypted, its properties and claims are read, and it is verified.
     *
     * @param _assertion A String containing the assertion XML.
     */
    public void setAssertion(String _assertion) {
        // Order matters. loadAssertion produces decryptedAssertion; parseAssertionXml parses it
        // and sets samlVersion; verifyAssertion reads both. If any step throws, the new raw
        // assertion and the emptied claims stay in place.
        assertion = _assertion;
        claims = new Vector();
        nameIdentifier = "";
        loadAssertion();
        parseAssertionXml();
        verifyAssertion();
    }

    /**
     * Get the relying party.
     *
     * @return A String containing the relying party.
     */
    public String getRelyingParty() {
        return relyingParty;
    }

    /**
     * Sets the relying party.
     *
     * @param _relyingParty A String containing the relying party.
     */
    public void setRelyingParty(String _relyingParty) {
        relyingParty = _relyingParty;
    }


    /**
     * Gets the security token
     *
     * @return A String containing the security token.
     */
    public String getSecurityToken() {
        return securityToken;
    }

    /**
     * Sets the security token
     *
     * @param _securityToken A String containing the security token.
     */
    public void setSecurityToken(String _securityToken) {
        securityToken = _securityToken;
    }

    /**
     * Gets the password.
     *
     * @return A String containing the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param _password A String containing the password.
     */
    public void setPassword(String _password) {
        password = _password;
    }

    /**
     * Gets the security token service address.
     *
     * @return A String containing a security token service address.
     */
    public String getStsAddress() {
        return stsAddress;
    }

    /**
     * Sets the security token service address.
     *
     * @param _stsAddress A String containing the security token service address.
     */
    public void setStsAddress(String _stsAddress) {
        stsAddress = _stsAddress;
    }

    /**
     * Gets the namespace.
     *
     * @return A String containing the service namespace.
     */
    public String getServiceNamespace() {
        return serviceNamespace;
    }

    /**
     * Sets the namespace.
     *
     * @param _serviceNamespace A String containing the namespace.
     */
    public void setServiceNamespace(String _serviceNamespace) {
        serviceNamespace = _serviceNamespace;
    }

    /**
     * Gets the name identifier.
     *
     * @return A String containing the name identifier.
     */
    public String getNameIdentifier() {
        return nameIdentifier;
    }

    /**
     * Gets the SAML version.
     *
     * @return An int containing the SAML version.
     */
    public int getSamlVersion() {
        return samlVersion;
    }

    /**
     * Sets the SAML version.
     * The SAML version can be set to 0 for version 1.x or 1 for version 2.0.
     *
     * @param _samlVersion An int containing the SAML version.
     */
    public void setSamlVersion(int _samlVersion) {
        // Sent in the issue requests that requestAssertion and requestSecurityToken build. The
        // next parsed assertion overwrites it with the version it actually uses.
        samlVersion = _samlVersion;
    }

    /**
     * Get the security token service type.
     * The security token service type is set to 0 to use the Microsoft Office 365 STS or 1 to use the Microsoft
     * Dynamics CRM Online STS.
     *
     * @return An int containing the value for the STS type.
     */
    public int getStsType() {
        return stsType;
    }

    /**
     * Set the security token service type.
     * The security token service type can be set to 0 to use the Microsoft Office 365 STS, or 1 to use the Microsoft
     * Dynamics CRM Online STS. Setting this type automatically sets the user realm, security token service URL
     * and applies to properties.
     *
     * @param _stsType An int containing the value for the STS type.
     */
    public void setStsType(int _stsType) {
        stsType = _stsType;

        // Types 0 and 1 set the same three values. Any other value clears them, so the user realm,
        // STS URL and applies-to must be set by hand after choosing such a type.
        switch (stsType) {
            case 0:
                setUserRealm("https://login.microsoftonline.com/GetUserRealm.srf");
                setStsUrl("https://login.microsoftonline.com/RST2.srf");
                setAppliesTo("urn:federation:MicrosoftOnline");
                break;
            case 1:
                setUserRealm("https://login.microsoftonline.com/GetUserRealm.srf");
                setStsUrl("https://login.microsoftonline.com/RST2.srf");
                setAppliesTo("urn:federation:MicrosoftOnline");
                break;
            default:
                setUserRealm("");
                setStsUrl("");
                setAppliesTo("");
                break;
        }
    }

    /**
     * Gets the claims.
     *
     * @return Vector containing the claims.
     */
    public Vector getClaims() {
        return claims;
    }

    /**
     * Gets the certificate used to decrypt an encrypted assertion.
     *
     * @return A Certificate2 object containing the certificate.
     */
    public Certificate2 getEncryptionKey() {
        return encryptionKey;
    }

    /**
     * Sets the certificate used to decrypt an encrypted assertion.
     *
     * @param _encryptionKey A Certificate2 object containing the certificate.
     */
    public void setEncryptionKey(Certificate2 _encryptionKey) {
        encryptionKey = _encryptionKey;
    }

    /**
     * Gets the security token service URL.
     *
     * @return A String containing the security token service URL.
     */
    public String getStsUrl() {
        return stsUrl;
    }

    /**
     * Sets the security token service URL.
     *
     * @param _stsUrl A String containing the security token service URL.
     */
    public void setStsUrl(String _stsUrl) {
        stsUrl = _stsUrl;
    }

    /**
     * Gets the applies to property.
     *
     * @return A String containing a URL.
     */
    public String getAppliesTo() {
        return appliesTo;
    }

    /**
     * Sets the applies to property.
     * This value is a relying party that a token was created for. If the applies to property is not
     * set the value is derived from the application URI.
     *
     * @param _appliesTo A String containing a URL of a relying party.
     */
    public void setAppliesTo(String _appliesTo) {
        appliesTo = _appliesTo;
    }

    /**
     * Gets the logon URL
     *
     * @return A String containing the logon URL.
     */
    public String getLogonUrl() {
        return logonUrl;
    }

    /**
     * Sets the logon URL.
     *
     * @param _logonUrl A String containing the logon URL.
     */
    public void setLogonUrl(String _logonUrl) {
        logonUrl = _logonUrl;
    }

    /**
     * Gets the certificate used to the sign the SAML token.
     *
     * @return A Certificate2 containing the SAML token.
     */
    public Certificate2 getSamlToken() {
        return samlToken;
    }

    /**
     * Sets the certificate used to sign the SAML token.
     *
     * @param _samlToken A Certificate2 containing the SAML token.
     */
    public void setSamlToken(Certificate2 _samlToken) {
        samlToken = _samlToken;
    }

    /**
     * Gets the user realm.
     *
     * @return A String containing the user realm.
     */
    public String getUserRealm() {
        return userRealm;
    }

    /**
     * Sets the user realm.
     *
     * @param _userRealm A String containing the user realm.
     */
    public void setUserRealm(String _userRealm) {
        userRealm = _userRealm;
    }

    /**
     * Requests an assertion from the security token service and sets it.
     */
    public void requestAssertion() {
        // Starts a fresh request/response log for this operation. getStsAuthUrl below may already
        // add a realm-lookup exchange to it.
        resetRawRequest();
        String stsAddressValue = getStsAuthUrl();

        // An empty value means that neither LogonUrl nor the user-realm lookup produced an STS
        // address.
        if (CodecUtils.isEmpty(stsAddressValue)) {
            throw new CertificateException(errorCode, "Cannot obtain assertion: LocalSTS must be specified.");
        }

        String _appliesTo = getAppliesTo();

        // An empty applies-to falls back to the application URN, so at least one of the two should
        // be set.
        if (CodecUtils.isEmpty(_appliesTo)) {
            _appliesTo = getApplicationUrn();
        }

        // The credentials come from the inherited client, not from this class's password field,
        // which holds the last assertion's issuer.
        String str = postRequest(stsAddressValue, WsTrustRequests.buildIssueRequest(getUser(), super.getPassword(), _appliesTo, stsAddressValue, getSamlVersion()), "");

        // parseTokenResponse throws with the SOAP fault text on failure, so setAssertion only
        // receives the inner XML of RequestedSecurityToken.
        setAssertion(parseTokenResponse(str));
    }


    /**
     * Gets the request token.
     * The request token is the content of the RequestedSecurityToken element of the security token service response.
     *
     * @return A String containing a request token.
     */
    public String getRequestToken() {
        return requestToken;
    }


    /**
     * Stored as given. getSPOnlineCookie later strips a BinarySecurityToken wrapper from it before
     * using it in the Authorization header.
     */
    public void setRequestToken(String _requestToken) {
        requestToken = _requestToken;
    }


    /**
     * Requests a security token from the security token service and stores it as the request token.
     */
    public void obtainRequestToken() {
        resetRawRequest();
        String stsAddressValue = getStsAuthUrl();
        String _appliesTo = getAppliesTo();

        if (CodecUtils.isEmpty(_appliesTo)) {
            _appliesTo = getApplicationUrn();
        }

        // The STS URL is the second-hop address, and getStsUrn may throw for STS type 1 when the
        // application URN cannot be mapped.
        String stsUrlValue = getStsUrl();
        String stsUrnValue = getStsUrn();

        // Arguments go in by position: user and password, STS URL as the second-hop address, logon
        // URL as the first-hop endpoint, STS URN, then applies-to.
        setRequestToken(requestSecurityToken(getUser(), super.getPassword(), stsUrlValue, stsAddressValue, stsUrnValue, _appliesTo));
    }

    /**
     * Sets the assertion.
     *
     * @param _assertion A String containing the assertion XML.
     */
    public void parseAssertion(String _assertion) {
        setAssertion(_assertion);
    }

    /**
     * Gets the decrypted assertion.
     *
     * @return A String containing the decrypted assertion.
     */
    public String getDecryptedAssertion() {
        return decryptedAssertion;
    }

    @Override
    protected String handleConfig(ConfigProperty setting) throws CertificateException {
        // On a get each branch returns the current value as a string. A set falls through to
        // return "". RawRequest, RawResponse and the IDCRL settings have no set branch, so setting
        // them does nothing.
        if (setting.matches("DecryptAssertion")) {
            if (setting.isGet()) {
                return "" + decryptAssertion;
            }
            decryptAssertion = setting.getBoolean();
        } else if (setting.matches("RawRequest")) {
            if (setting.isGet()) {
                return "" + rawRequest.toString();
            }
        } else if (setting.matches("RawResponse")) {
            if (setting.isGet()) {
                return "" + rawResponse.toString();
            }
        } else if (setting.matches("UserRealm")) {
            if (setting.isGet()) {
                return "" + getUserRealm();
            }
            setUserRealm(setting.getString());
        } else if (setting.matches("IDCRL_Type")) {
            if (setting.isGet()) {
                return "" + idcrlType;
            }
        } else if (setting.matches("IDCRL_EndPoint")) {
            if (setting.isGet()) {
                return "" + idcrlEndpoint;
            }
        } else if (setting.matches("IDCRL_RootDomain")) {
            if (setting.isGet()) {
                return "" + idcrlRootDomain;
            }
        } else if (setting.matches("IDCRL_Policy")) {
            if (setting.isGet()) {
                return "" + idcrlPolicy;
            }
        } else if (setting.matches("SPOnlineCookie")) {
            // Performs an HTTP request on both get and set, and returns the cookie either way.
            return getSPOnlineCookie();
        } else {
            // Any setting name not handled here is passed to the base class unchanged.
            return super.handleConfig(setting);
        }
        return "";
    }


    /**
     * Returns two timestamps in the format shown, with no zone suffix: the current time, then the
     * current time moved forward by timeZoneOffset through DateConverter.add.
     */
    private String[] getLifetimes() {
        String format = "yyyy-MM-dd'T'HH:mm:ss";
        String now = "";
        String expires = "";
        DateConverter currTimeDate = new DateConverter();
        DateConverter expiresDate = (new DateConverter()).add(timeZoneOffset);

        now = currTimeDate.format(format);
        expires = expiresDate.format(format);

        return new String[] {now, expires};
    }

    /**
     * Two hops, with parameters used by position. First, an assertion is obtained from rootDomain,
     * or built locally when rootDomain is empty. Second, that assertion is posted to address
     * together with parameters probed from the stsType argument.
     */
    private String requestSecurityToken(String sts, String authData, String address, String rootDomain, String stsType, String appliesTo) {
        String[] lifeTimes = getLifetimes();

        String str = "";
        String assertion = "";
        // With no first-hop endpoint nothing is posted here; the locally built passport request
        // XML is used directly as the assertion for the second hop.
        if (CodecUtils.isEmpty(rootDomain)) {
            assertion = WsTrustRequests.buildPassportRequest(sts, authData, getClientInfo());
        } else {
            str = postRequest(rootDomain, WsTrustRequests.buildIssueRequest(sts, authData, appliesTo, rootDomain, getSamlVersion()), "");
            assertion = parseTokenResponse(str);
        }

        // The second hop runs only when both an address and an assertion exist. Otherwise str
        // still holds the first-hop response, or "" on the passport path, and that is what is
        // parsed below.
        if (!CodecUtils.isEmpty(address) && !CodecUtils.isEmpty(assertion)) {

            // The probe must run first, because the request built just below reads idcrlRootDomain
            // and idcrlPolicy.
            readIdcrlParams(stsType);

            // Fallbacks apply when the probe found nothing: the root domain becomes the stsType
            // argument and the policy becomes "MBI".
            str = postRequest(address,
                    WsTrustRequests.buildTokenRequest(lifeTimes, assertion, getClientInfo(), CodecUtils.isEmpty(idcrlRootDomain) ? stsType : idcrlRootDomain, address, CodecUtils.isEmpty(idcrlPolicy) ? "MBI" : idcrlPolicy),
                    ""
            );
        }

        return parseTokenResponse(str);
    }

    // Reads the IDCRL authentication parameters from the response headers of the given address.
    private void readIdcrlParams(String appliesTo) {

        try {
            // The probe is a bodiless GET sent with the two extra headers below; its reply headers
            // are scanned for authentication parameters.
            setPostData(SamlTokenClient.emptyData);
            setMode(1);
            setCharset("utf-8");

            setOtherHeaders("X-FORMS_BASED_AUTH_ACCEPTED:f\r\nX-IDCRL_ACCEPTED:t");
            // A failing GET is ignored so that any headers received can still be scanned. The
            // exchange is logged either way.
            try {
                get(appliesTo);

            } catch (Exception e) {

            } finally {
                appendRawRequest();
                appendRawResponse();
            }

            String _response = getTransferredHeaders();

            // Checked in this order, and the first header with a non-empty value wins, so the
            // IDCRL header beats WWW-Authenticate.
            String[] names = {"X-IDCRL_AUTH_PARAMS_V1", "WWW-Authenticate"};

            String authParams = "";

            for (int i = 0; i < names.length; i++) {
                String name = names[i];

                // Header names are compared ignoring case, as HTTP defines them.
                int pos = _response.toLowerCase().indexOf(name.toLowerCase());
                if (pos >= 0) {
                    // Skips the name and one more character, the colon. For "Name: a=1" the
                    // substring starts at " a=1", and trim removes the leading space. The name can
                    // match anywhere in the header text, not only at the start of a line.
                    int begin = pos + name.length() + 1;

                    // The value ends at the next CR, or at the next LF if there is none. If
                    // neither exists, end stays negative and the header is skipped.
                    int end = _response.indexOf("\r", begin);

                    if (end < 0) {
                        end = _response.indexOf("\n", begin);
                    }

                    if (end > begin) {
                        authParams = _response.substring(begin, end).trim();
                        break;
                    }
                }
            }

            // Cleared before parsing so that values from an earlier probe do not survive a probe
            // that returns no parameters.
            idcrlType = "";
            idcrlEndpoint = "";
            idcrlRootDomain = "";
            idcrlPolicy = "";

            if (!CodecUtils.isEmpty(authParams)) {
                // Parameters are comma-separated key=value pairs. A piece that does not split into
                // exactly two parts is ignored.
                String[] params = CodecUtils.split(authParams, ",", true, false);
                for (int i = 0; i < params.length; i++) {
                    String[] p = CodecUtils.split(params[i], "=", true, false);
                    if (p.length == 2) {
                        // Keys are upper-cased so matching ignores case, and values lose
                        // surrounding spaces and quotes. For example, Policy="X" sets idcrlPolicy
                        // to X. Unknown keys are dropped.
                        String key = p[0].toUpperCase();
                        String value = CodecUtils.trim(p[1], new char[]{' ', '"'});
                        if (key.equals("IDCRL TYPE")) {
                            idcrlType = value;
                        } else if (key.equals("ENDPOINT")) {
                            idcrlEndpoint = value;
                        } else if (key.equals("ROOTDOMAIN")) {
                            idcrlRootDomain = value;
                        } else if (key.equals("POLICY")) {
                            idcrlPolicy = value;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any failure during the probe is rethrown as a CertificateException that carries only
            // the original message.
            throw new CertificateException(e.getMessage());
        }
    }

    /**
     * Requires an application URN and an idcrlEndpoint, which only a previous obtainRequestToken
     * probe sets. Otherwise it throws before any request is made.
     */
    private String getSPOnlineCookie() {
        String authString = "";

        String _applicationUrn = getApplicationUrn();

        if (CodecUtils.isEmpty(_applicationUrn)) {
            throw new CertificateException("Application URN must be set.");
        }

        String _idcrlEndpoint = idcrlEndpoint;

        if (CodecUtils.isEmpty(_idcrlEndpoint)) {
            throw new CertificateException("The security token must be obtained before attempting this operation.");
        }

        String _requestToken = getRequestToken();

        // Keeps only the text between the first '>' and the last "</". For example,
        // <wsse:BinarySecurityToken Id="a">T</wsse:BinarySecurityToken> becomes T.
        if (_requestToken.startsWith("<wsse:BinarySecurityToken")) {
            int begin = _requestToken.indexOf('>');
            int end = _requestToken.lastIndexOf("</");
            _requestToken = _requestToken.substring(begin + 1, end);
        }


        setPostData(SamlTokenClient.emptyData);
        setMode(1);
        setCharset("utf-8");

        // The Authorization header is the probed type, a space, then the token. The probe's extra
        // headers are cleared so they are not sent again.
        setAuthorization(idcrlType + " " + _requestToken);
        setOtherHeaders("");

        try {
            // The endpoint is appended directly to the URN, with no separator added.
            String url = _applicationUrn + _idcrlEndpoint;
            get(url);

            // Only the first cookie is returned; with no cookies the result is "". Exceptions from
            // get are not caught here, but the exchange is still logged.
            if (getCookieCount() > 0) {
                authString = getCookie(0).toString();
            }

        } finally {
            appendRawRequest();
            appendRawResponse();
        }

        return authString;
    }

    /**
     * For STS type 1, derives a URN from the application URN's host. Every other type returns the
     * application URN unchanged.
     */
    private String getStsUrn() throws CertificateException {
        switch (getStsType()) {
            case 0: {
                return getApplicationUrn();
            }
            case 1: {
                String _appUrn = getApplicationUrn().toLowerCase().trim();
                // The checks use a lower-cased, trimmed copy, but a value that already starts with
                // "urn:" is returned in its original form.
                if (_appUrn.startsWith("urn:")) {
                    return getApplicationUrn();
                } else if (_appUrn.indexOf("crm.dynamics.com") >= 0) {
                    return "urn:crmna:dynamics.com";
                } else if (_appUrn.indexOf("crm4.dynamics.com") >= 0) {
                    return "urn:crmemea:dynamics.com";
                } else if (_appUrn.indexOf("crm5.dynamics.com") >= 0) {
                    return "urn:crmapac:dynamics.com";
                } else {
                    throw new CertificateException("Could not get urn address by Dynamics CRM url.");
                }
            }
            default:
                return getApplicationUrn();
        }
    }

    private String getStsAuthUrl() {
        String logonUrl2 = getLogonUrl();

        // An explicit LogonUrl always wins. STS types 2 and 3 never do the realm lookup, so with
        // no LogonUrl they get "".
        if (CodecUtils.isEmpty(logonUrl2) && (getStsType() != 3) && (getStsType() != 2)) {
            String url = getUserRealm();
            String data = "login=" + getUser() + "&xml=1";

            String contentType = "application/x-www-form-urlencoded";
            // Posts the login name as a form to the user-realm URL. Failures here throw, while
            // parse failures below only make the result empty.
            String response = postRequest(url, data, contentType);

            try {
                // Uses a private parser so that the shared assertion DOM in the field is not
                // touched.
                XmlDocument xmlParser = new XmlDocument(null, context);
                xmlParser.setBuildDom(true);

                xmlParser.parse(response);
                xmlParser.setXPath("/RealmInfo/STSAuthURL");

                logonUrl2 = xmlParser.getText();
            } catch (Exception e) {
                logonUrl2 = "";
            }
        }
        return logonUrl2;
    }

    /**
     * Posts data as UTF-8 bytes and returns the response body as a string. An empty content type
     * means SOAP 1.2 XML.
     */
    private String postRequest(String url, String data, String contentType) throws CertificateException {
        String _requestToken = "";

        try {
            setMode(1);
            String toSend = data;
            setPostData(CodecUtils.stringToBytes(toSend));
            setCharset("utf-8");

            if (CodecUtils.isEmpty(contentType)) {
                setContentType("application/soap+xml");
            } else {
                setContentType(contentType);
            }

            try {
                post(url);
                _requestToken = CodecUtils.bytesToString(getResponseBody());
            } finally {
                // Logging runs in finally so that failed exchanges also appear in RawRequest and
                // RawResponse.
                appendRawRequest();
                appendRawResponse();
            }
        } catch (Exception e) {
            // Any failure is rethrown as a CertificateException with only the original message.
            throw new CertificateException(e.getMessage());
        }

        return _requestToken;
    }

    /**
     * Parses a WS-Trust SOAP reply on a private parser and returns the inner XML of
     * RequestedSecurityToken.
     */
    private String parseTokenResponse(String assertion) throws CertificateException {
        String _requestToken = "";

        XmlDocument xmlParser = new XmlDocument(null, context);
        try {
            xmlParser.setBuildDom(true);

            xmlParser.parse(assertion);
            xmlParser.setXPath("/Envelope/Body/RequestSecurityTokenResponse/RequestedSecurityToken");

            _requestToken = xmlParser.getInnerXml();

        } catch (Exception e) {

            // If the path is missing, the error message is built from a SOAP Fault when one
            // exists. It starts as the whole Fault subtree, is replaced by Reason/Text, and then
            // has ":" and the internal error text appended. For example, Reason "A" with internal
            // text "B" gives "A:B".
            String errorMessage = e.getMessage();

            try {
                if (xmlParser.hasPath("/Envelope/Body/Fault")) {

                    xmlParser.setXPath("/Envelope/Body/Fault");

                    errorMessage = xmlParser.getSubTree();

                    if (xmlParser.hasPath("/Envelope/Body/Fault/Reason/Text")) {
                        xmlParser.setXPath("/Envelope/Body/Fault/Reason/Text");

                        errorMessage = xmlParser.getText();
                    }
                    if (xmlParser.hasPath("/Envelope/Body/Fault/Detail/error/internalerror/text")) {
                        xmlParser.setXPath("/Envelope/Body/Fault/Detail/error/internalerror/text");

                        errorMessage = errorMessage + ":" + xmlParser.getText();
                    }

                }
            } catch (Exception e1) {

            }

            throw new CertificateException(errorMessage);
        }

        return _requestToken;
    }

    private static String getClientInfo() {
        return CodecUtils.getClientInfo();
    }

    /**
     * Reset first so that nodes from the previous assertion do not mix into the new parse.
     */
    private void loadAssertion() {
        xmlParser.reset();
        xmlParser.setBuildDom(true);

        xmlParser.parse(assertion);


        // For an encrypted assertion, the EncryptedData subtree is decrypted with encryptionKey,
        // so setEncryptionKey must be called before setAssertion. A plain assertion is copied as
        // is.
        if (xmlParser.hasPath("/EncryptedAssertion/EncryptedData")) {
            xmlParser.setXPath("/EncryptedAssertion/EncryptedData");
            XmlDecryptor xmlDec = new XmlDecryptor(null, context);
            xmlDec.setCertificate(getEncryptionKey());
            xmlDec.setInput(xmlParser.getSubTree());

            xmlDec.decrypt();
            decryptedAssertion = xmlDec.getOutput();
        } else {
            decryptedAssertion = assertion;
        }
    }

    /**
     * Relies on samlVersion having just been set by parseAssertionXml, so it must run after that
     * step.
     */
    private void verifyAssertion() {
        AssertionVerifier tokenRequest = new AssertionVerifier(null, context, samlVersion);
        tokenRequest.setClient(this);
        tokenRequest.setAssertion(getDecryptedAssertion());
        try {
            tokenRequest.verify();

            // The signing certificate is stored only when none was set, so a certificate given
            // through setSamlToken is kept.
            if (samlToken == null) {
                samlToken = tokenRequest.getSigningCertificate();
            }

        } catch (CertificateException ex) {
            // Exceptions with code 606 are swallowed and leave samlToken unchanged; any other
            // verification error propagates out of setAssertion.
            if (ex.getCode() != 606) {
                throw ex;
            }
        }
    }

    private void parseAssertionXml() throws CertificateException {
        xmlParser.reset();
        xmlParser.setBuildDom(true);

        // Parses decryptedAssertion, so loadAssertion must have run first.
        xmlParser.parse(decryptedAssertion);
        xmlParser.setXPath("/Assertion");

        // The version comes from the root element's namespace URI, not from its version
        // attributes: the 1.0 assertion namespace gives 0, the 2.0 namespace gives 1, and anything
        // else throws.
        String asVersionStr = getNamespace();

        if (asVersionStr.equals("urn:oasis:names:tc:SAML:1.0:assertion")) {
            samlVersion = 0;
        } else if (asVersionStr.equals("urn:oasis:names:tc:SAML:2.0:assertion")) {
            samlVersion = 1;
        } else {
            throw new CertificateException("Unsupported saml version:" + asVersionStr);
        }

        // Must run right after selecting /Assertion, because readAssertionInfo reads attributes of
        // the parser's current element. It also fills the password field that later claims use as
        // their issuer.
        readAssertionInfo();

        // Only SAML 2.0 has a NameID under Subject. SAML 1.x name identifiers are read per
        // statement through addNameIdentifierClaim.
        if (samlVersion == 1) {
            readNameId();
        }

        readConditions();

        readAdvice();

        readStatements();
    }

    private void readNameId() {

        try {
            // setXPath leaves the parser on NameID, so getCurrentAttribute below reads NameID's
            // own attributes.
            xmlParser.setXPath("/Assertion/Subject/NameID");
            String name = xmlParser.getText();
            nameIdentifier = name;

            if (!CodecUtils.isEmpty(name)) {
                String namespace = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier";
                String xsdType = "http://www.w3.org/2001/XMLSchema#string";

                // The password field, which now holds the parsed issuer, is passed in both of the
                // last two places.
                Claim claim = new Claim(namespace, name, xsdType, getPassword(), getPassword());

                String format = getCurrentAttribute("Format");
                if (!CodecUtils.isEmpty(format)) {
                    claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);
                }

                String nameQualifier = getCurrentAttribute("NameQualifier");
                if (!CodecUtils.isEmpty(nameQualifier)) {
                    claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", nameQualifier);
                }

                String spNameQualifier = getCurrentAttribute("SPNameQualifier");
                if (!CodecUtils.isEmpty(spNameQualifier)) {
                    claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spnamequalifier", spNameQualifier);
                }

                String spProvidedId = getCurrentAttribute("SPProvidedId");
                if (!CodecUtils.isEmpty(spProvidedId)) {
                    claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/spprovidedid", spProvidedId);
                }

                claims.add(claim);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Linear scan that returns the first claim whose type exactly matches, or null.
     */
    private Claim findClaim(String claimType) {
        for (int i = 0; i < claims.size(); i++) {
            Claim claim = (Claim) claims.elementAt(i);
            if (claim.getType().equals(claimType)) {
                return claim;
            }
        }
        return null;
    }

    private void addNameIdentifierClaim(XmlElement statement) {
        // Only one name-identifier claim is kept per assertion, even when several SAML 1.x
        // statements each carry a Subject.
        if (findClaim("http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier") != null)
            return;

        XmlElement subject = statement.findChild("Subject");

        if (subject != null) {
            XmlElement nameIdentifier = subject.findChild("NameIdentifier");

            String name = "";

            if (nameIdentifier != null)
                name = nameIdentifier.getText();

            if (CodecUtils.isEmpty(name))
                return;

            String namespace = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier";
            String xsdType = "http://www.w3.org/2001/XMLSchema#string";

            Claim claim = new Claim(namespace, name, xsdType, getPassword(), getPassword());

            // Format and NameQualifier are read from the Subject element passed here, not from its
            // NameIdentifier child.
            String format = getAttribute(subject, "Format");
            if (!CodecUtils.isEmpty(format))
                claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format", format);

            String nameQualifier = getAttribute(subject, "NameQualifier");
            if (!CodecUtils.isEmpty(nameQualifier))
                claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/namequalifier", nameQualifier);

            claims.add(claim);
        }
    }

    /**
     * A null parent makes getAttributeNs search the element currently selected in xmlParser.
     */
    private String getCurrentAttribute(String name) {
        return getAttributeNs((XmlElement) null, name, (String) null);
    }

    private String getAttribute(XmlElement parent, String name) {
        return getAttributeNs(parent, name, null);
    }

    // Without a parent the attributes of the parser's current element are searched.
    private String getAttributeNs(XmlElement parent, String name, String ns) {
        // Matches attributes by local name. With no namespace requested, the first match's value
        // is returned.
        Vector attributes = xmlParser.getAttributes();
        if (parent != null) {
            attributes = parent.attributes;
        }

        for (int i = 0; i < attributes.size(); i++) {
            XmlAttribute attr = (XmlAttribute) attributes.elementAt(i);
            String attrName = attr.getLocalName();

            if (attrName.equals(name)) {
                if (CodecUtils.isEmpty(ns)) {
                    return attr.getValue();
                }

                String attrValue = attr.getNamespace();

                // An attribute with a prefix but no namespace is resolved by reading the parent's
                // attribute named after that prefix, but only when a parent element is given.
                if (CodecUtils.isEmpty(attrValue) && !CodecUtils.isEmpty(attr.getPrefix())) {
                    if (parent != null) {
                        attrValue = parent.getAttribute(attr.getPrefix());
                    }
                }

                if (attrValue.equals(ns)) {
                    return attr.getValue();
                }
            }
        }
        // Returns "" when no attribute matches, so callers test for empty rather than null.
        return "";
    }

    private void readConditions() {
        // Without a Conditions element both fields keep their earlier values, because setAssertion
        // does not clear them.
        if (xmlParser.hasPath("/Assertion/Conditions")) {
            xmlParser.setXPath("/Assertion/Conditions");

            setStsAddress(getCurrentAttribute("NotBefore"));
            setServiceNamespace(getCurrentAttribute("NotOnOrAfter"));
        }
    }

    private void readAdvice() {
        try {
            xmlParser.setXPath("/Assertion/Advice");
        } catch (Exception e) {
        }
    }

    private void readStatements() {
        // Only direct children of /Assertion are examined. Claims are added in document order, and
        // children with other names are skipped.
        xmlParser.setXPath("/Assertion");

        int nodesCount = xmlParser.getChildCount();

        String attributeName = "AttributeStatement";
        String authenticName = "AuthenticationStatement";
        String authorizationName = "AuthorizationDecisionStatement";

        // SAML 2.0 uses the shorter statement names; the attribute statement name is the same in
        // both versions.
        if (samlVersion == 1) {
            authenticName = "AuthnStatement";
            authorizationName = "AuthzDecisionStatement";
        }

        for (int i = 0; i < nodesCount; i++) {
            XmlElement node = xmlParser.getChild(i);
            String currName = node.getLocalName();

            if (currName.equals(attributeName)) {
                readAttributeStatement(node);
            } else if (currName.equals(authenticName)) {
                readAuthenticationStatement(node);
            } else if (currName.equals(authorizationName)) {
                readAuthorizationStatement(xmlParser, node);
            }
        }
    }

    private void readAuthorizationStatement(XmlDocument xmlParser, XmlElement node) throws CertificateException {
        // SAML 1.x statements carry their own Subject, so the name identifier is taken from here.
        if (samlVersion == 0) {
            addNameIdentifierClaim(node);
        }

        String str = getAttribute(node, "Decision");

        // A missing Decision or Resource attribute throws. That aborts setAssertion and leaves the
        // claims gathered so far in the list.
        if (CodecUtils.isEmpty(str)) {
            throw new CertificateException("Decision node not find.");
        }

        str = getAttribute(node, "Resource");
        if (CodecUtils.isEmpty(str)) {
            throw new CertificateException("Resource node not find.");
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            XmlElement currNode = node.getChild(i);
            if (currNode.getLocalName().equals("Action")) {
                currNode.getUri();
                String value = currNode.getText();
            } else if (currNode.getLocalName().equals("Evidence")) {
                for (int j = 0; j < currNode.getChildCount(); j++) {
                    XmlElement evidenceNode = currNode.getChild(j);
                    if (evidenceNode.getLocalName().equals("AssertionIDRef")) {
                        String value = evidenceNode.getText();
                    } else if (evidenceNode.getLocalName().equals("AssertionURIRef")) {
                        String value = evidenceNode.getText();
                    } else if (evidenceNode.getLocalName().equals("Assertion")) {
                        // Nested assertions in Evidence are loaded into the parser that was passed
                        // in, by their source offsets. readStatements passes the shared field
                        // parser.
                        xmlParser.loadRange(evidenceNode.startOffset, evidenceNode.endOffset);
                    } else if (evidenceNode.getLocalName().equals("EncryptedAssertion")) {
                        xmlParser.loadRange(evidenceNode.startOffset, evidenceNode.endOffset);
                    }
                }
            }
        }
    }

    private void readAuthenticationStatement(XmlElement node) {
        // Dispatches by version: 1 means SAML 2.0 and 0 means SAML 1.x.
        if (samlVersion == 1) {
            readSaml2AuthenticationStatement(node);
        } else {
            readSaml1AuthenticationStatement(node);
        }
    }

    private void readSaml1AuthenticationStatement(XmlElement node) {
        addNameIdentifierClaim(node);

        String _namespace = "http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod";
        String _type = "http://www.w3.org/2001/XMLSchema#string";

        String authMethodValue = getAttribute(node, "AuthenticationMethod");

        // The method attribute is mapped through AuthMethodMapper in mode 1. Both claims here are
        // added even when their attributes are empty, which gives "" values.
        String claimAuthName = AuthMethodMapper.map(authMethodValue, 1);

        Claim claim = new Claim(_namespace, claimAuthName, _type, getPassword(), getPassword());
        claims.add(claim);

        String instant = getAttribute(node, "AuthenticationInstant");

        _namespace = "http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant";
        _type = "http://www.w3.org/2001/XMLSchema#dateTime";

        Claim claim2 = new Claim(_namespace, instant, _type, getPassword(), getPassword());
        claims.add(claim2);
    }

    private void readSaml2AuthenticationStatement(XmlElement node) {
        // The instant claim is always added. The method claim is added only when
        // AuthnContext/AuthnContextClassRef has text, and that text is mapped in mode 2.
        String instant = getAttribute(node, "AuthnInstant");

        String _namespace = "http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationinstant";
        String _type = "http://www.w3.org/2001/XMLSchema#dateTime";

        Claim claim = new Claim(_namespace, instant, _type, getPassword(), getPassword());
        claims.add(claim);

        XmlElement ctx = node.findChild("AuthnContext");
        if (ctx != null) {
            XmlElement refNode = ctx.findChild("AuthnContextClassRef");
            if (refNode != null) {
                String refValue = refNode.getText();
                if (!CodecUtils.isEmpty(refValue)) {
                    String claimType = "http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod";
                    _type = "http://www.w3.org/2001/XMLSchema#string";

                    String claimValue = AuthMethodMapper.map(refValue, 2);

                    Claim claim2 = new Claim(claimType, claimValue, _type, getPassword(), getPassword());
                    claims.add(claim2);
                }
            }
        }
    }

    private void readAttributeStatement(XmlElement node) {
        // For SAML 1.x this adds at most one name-identifier claim for the whole assertion, taken
        // from the statement's Subject.
        if (samlVersion == 0) {
            addNameIdentifierClaim(node);
        }

        for (int i = 0; i < node.getChildCount(); i++) {
            XmlElement attr = node.getChild(i);

            if (attr.getLocalName().equals("Attribute")) {
                String name = attr.getLocalName();

                // OriginalIssuer is looked up under two namespaces in this order. If neither gives
                // a value, the parsed issuer is used below.
                String issuer = getAttributeNs(attr, "OriginalIssuer", "http://schemas.xmlsoap.org/ws/2009/09/identity/claims");

                if (CodecUtils.isEmpty(issuer))
                    issuer = getAttributeNs(attr, "OriginalIssuer", "http://schemas.microsoft.com/ws/2008/06/identity");

                String nameFormat = "";
                String messagefriendlyName = "";

                // The claim type comes from Name for SAML 2.0. For SAML 1.x it is
                // AttributeNamespace joined to AttributeName with exactly one slash, so "ns" or
                // "ns/" plus "x" both give "ns/x".
                if (samlVersion == 1) {

                    name = getAttribute(attr, "Name");

                    nameFormat = getAttribute(attr, "NameFormat");
                    messagefriendlyName = getAttribute(attr, "FriendlyName");

                } else if (samlVersion == 0) {
                    String attributeName = getAttribute(attr, "AttributeName");
                    String attributeNamespace = getAttribute(attr, "AttributeNamespace");

                    if (!CodecUtils.isEmpty(attributeNamespace)) {
                        if (!attributeNamespace.endsWith("/")) {
                            attributeNamespace = attributeNamespace + "/";
                        }
                    }

                    name = attributeNamespace + attributeName;
                }

                if (name.equals("http://schemas.xmlsoap.org/ws/2009/09/identity/claims/actor")) {

                }

                // Each AttributeValue child becomes its own claim, so a multi-valued attribute
                // yields several claims of the same type.
                for (int j = 0; j < attr.getChildCount(); j++) {
                    XmlElement valueNode = attr.getChild(j);

                    if (valueNode.getLocalName().equals("AttributeValue")) {
                        String messagenamespace = getAttribute(valueNode, "type");
                        String type = "";
                        String instant = messagenamespace;
                        if (!CodecUtils.isEmpty(messagenamespace)) {
                            // A prefixed type is resolved to "namespace#localName".
                            int theColon = messagenamespace.indexOf(":");
                            // A type such as "p:string" becomes the value node's attribute named
                            // "p", then "#string". A type without a usable colon becomes "#" plus
                            // the whole text, and a missing type attribute leaves the type empty.
                            if ((theColon > 0) && (theColon < messagenamespace.length() - 1)) {
                                instant = messagenamespace.substring(theColon + 1);
                                type = valueNode.getAttribute(messagenamespace.substring(0, theColon));
                            }

                            type = type + "#" + instant;
                        }

                        if (CodecUtils.isEmpty(issuer)) {
                            issuer = getPassword();
                        }

                        String _value = valueNode.getText();
                        Claim claim = new Claim(name, _value, type, getPassword(), issuer);

                        // For SAML 2.0, NameFormat and FriendlyName are attached as claim
                        // properties when present.
                        if (samlVersion == 1) {

                            if (!CodecUtils.isEmpty(nameFormat)) {
                                claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/attributename", nameFormat);
                            }

                            if (!CodecUtils.isEmpty(messagefriendlyName)) {
                                claim.addProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/displayname", messagefriendlyName);
                            }
                        }

                        // For SAML 1.x, the first value of the nameClaimType attribute becomes
                        // nameIdentifier. Later values of that type, and later name claims, are
                        // not used for it.
                        if (samlVersion == 0) {
                            if (CodecUtils.isEmpty(nameIdentifier)) {
                                if (name.equals(nameClaimType)) {
                                    nameIdentifier = _value;
                                }
                            }
                        }

                        claims.add(claim);
                    }
                }
            }
        }
    }

    private void readAssertionInfo() {
        String instant = "";
        String value = "";

        // SAML 1.x keeps the issuer and version numbers as attributes of Assertion. For example,
        // MajorVersion 1 and MinorVersion 1 give "1.1".
        if (getSamlVersion() == 0) {
            value = xmlParser.getAttribute("AssertionID");
            setRelyingParty(value);
            value = xmlParser.getAttribute("Issuer");
            setPassword(value);

            instant = xmlParser.getAttribute("IssueInstant");

            setSecurityToken(instant);

            String majVer = xmlParser.getAttribute("MajorVersion");
            String minVer = xmlParser.getAttribute("MinorVersion");

            assertionVersion = majVer + "." + minVer;

        } else if (getSamlVersion() == 1) {
            value = xmlParser.getAttribute("ID");
            setRelyingParty(value);

            instant = xmlParser.getAttribute("IssueInstant");
            setSecurityToken(instant);

            assertionVersion = xmlParser.getAttribute("Version");

            // In SAML 2.0 the issuer is a child element, and this moves the parser onto it. The
            // readers that follow set their own paths.
            if (xmlParser.hasPath("/Assertion/Issuer")) {
                xmlParser.setXPath("/Assertion/Issuer");
                value = xmlParser.getInnerXml();
                setPassword(value);
            }
        }
    }

    /**
     * Both logs are replaced together. Only requestAssertion and obtainRequestToken do this;
     * getSPOnlineCookie appends to whatever is already logged.
     */
    private void resetRawRequest() {
        rawRequest = new StringBuffer();
        rawResponse = new StringBuffer();
    }

    private void appendRawRequest() {
        // Created lazily so that exchanges made before any reset are still logged.
        if (rawRequest == null) {
            rawRequest = new StringBuffer();
        }

        // Each entry is the post body, then the request head, then a separator line. An absent
        // body is logged as emptyData.
        byte[] bytes = (getPostData() != null) ? getPostData() : emptyData;
        rawRequest.append(CodecUtils.bytesToString(bytes));
        rawRequest.append(CodecUtils.bytesToString(requestHead));
        rawRequest.append("\r\n====================\r\n");
    }


    private void appendRawResponse() {
        if (rawResponse == null) {
            rawResponse = new StringBuffer();
        }

        // Each entry is the status line, the received headers, the body, then the same separator
        // line used in the request log.
        rawResponse.append(getStatusLine());
        rawResponse.append("\r\n");
        rawResponse.append(getTransferredHeaders());
        rawResponse.append("\r\n");
        rawResponse.append(CodecUtils.bytesToString(getResponseBody()));
        rawResponse.append("\r\n====================\r\n");
    }


    /**
     * These listener callbacks, through onAttribute, do nothing; events from the client and parser
     * are ignored.
     */
    public void onData(byte[] bytes) {
    }

    public void onRequest(String url) {
    }

    public void onSetCookie(String name, String value, String path, boolean secure) {
    }

    public void onHeaders(String headers) {
    }

    public void onHeader(String name, String[] values) {
    }

    public void onRequestMethod(String _requestMethod) {

    }

    public void onRedirect(String url) {
    }

    public void onResponseText(String responseText) {
    }

    public void onElementText(String name, String text) {
    }

    public void onStartElement(String nameSpace, String nodeName, String nodeValue, boolean addSpacesToNodeNameFirstChar) {
    }

    public void onAttribute(String name, String value) {
    }

    /**
     * Moves the shared parser that holds the last parsed assertion. The getters below all report
     * on the element selected here.
     */
    public void setXPath(String xpath) {
        xmlParser.setXPath(xpath);
    }

    public String getXPath() {
        return xmlParser.getCurrentPath();
    }

    public Vector getAttributes() {
        return xmlParser.getAttributes();
    }

    public Vector getChildren() {
        return xmlParser.getChildren();
    }

    public String getElementName() {
        return xmlParser.getElementName();
    }

    /**
     * parseAssertionXml also uses this on /Assertion to decide the SAML version.
     */
    public String getNamespace() {
        return xmlParser.getNamespace();
    }

    public String getParentName() {
        return xmlParser.getParentName();
    }

    public String getPrefix() {
        return xmlParser.getPrefix();
    }

    public String getSubtree() {
        return xmlParser.getSubTree();
    }

    public String getText() {
        return xmlParser.getText();
    }
}
