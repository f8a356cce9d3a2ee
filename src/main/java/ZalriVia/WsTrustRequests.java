package ZalriVia;

/**
 * The WS-Trust 2005/02 request envelopes (SOAP 1.2) of a SharePoint Online sign-in: the request
 * for a SAML assertion to a federation server (ADFS), the username token of a managed account,
 * and the request for the service token to the online security token service, which carries
 * either of them in its security header.
 */
public class WsTrustRequests {

    private static final String TRUST = "http://schemas.xmlsoap.org/ws/2005/02/trust";

    private static final String SECEXT = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

    private static final String UTILITY = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";

    /**
     * The request for an assertion (SAML 1.1 for samlVersion 0, SAML 2.0 for 1) for appliesTo,
     * signed in with user and password, to the service at stsUrl.
     */
    public static String buildIssueRequest(String user, String password, String appliesTo, String stsUrl, int samlVersion) {
        // Caller values are escaped as XML text before they go in; the namespace URIs and fixed
        // values are written as they are. NoProofKey asks for a token that carries no proof key.
        // Action, To and Security are marked mustUnderstand, so the service must process them or
        // fail.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
            + " xmlns:u=\"" + UTILITY + "\"><s:Header>"
            + "<a:Action s:mustUnderstand=\"1\">" + TRUST + "/RST/Issue</a:Action>"
            + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
            + "<a:To s:mustUnderstand=\"1\">" + escape(stsUrl) + "</a:To>"
            + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"" + SECEXT + "\"><o:UsernameToken><o:Username>" + escape(user)
            + "</o:Username><o:Password>" + escape(password) + "</o:Password></o:UsernameToken></o:Security>"
            + "</s:Header><s:Body><t:RequestSecurityToken xmlns:t=\"" + TRUST + "\">"
            + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>"
            + escape(appliesTo) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
            + "<t:RequestType>" + TRUST + "/Issue</t:RequestType>"
            + "<t:TokenType>urn:oasis:names:tc:SAML:" + (samlVersion == 1 ? "2.0" : "1.0") + ":assertion</t:TokenType>"
            + "</t:RequestSecurityToken></s:Body></s:Envelope>";
    }

    /**
     * The username token a managed account signs in with, as the security header content of
     * buildTokenRequest; clientInfo goes in that request's AuthInfo, not here.
     */
    public static String buildPassportRequest(String user, String password, String clientInfo) {
        // Declares no namespaces: the wsse and wsu prefixes are bound by the envelope of
        // buildTokenRequest, so this text is not well-formed XML on its own.
        return "<wsse:UsernameToken wsu:Id=\"user\"><wsse:Username>" + escape(user) + "</wsse:Username><wsse:Password>"
            + escape(password) + "</wsse:Password></wsse:UsernameToken>";
    }

    /**
     * The request for the service token of appliesTo (such as "sharepoint.com") under policy
     * (such as "MBI") to the service at stsUrl; assertion is the security header content (an
     * assertion, or a username token), lifetimes the UTC times it was created and expires
     * ("yyyy-MM-ddTHH:mm:ss").
     */
    public static String buildTokenRequest(String[] lifetimes, String assertion, String clientInfo, String appliesTo, String stsUrl,
            String policy) {
        // assertion goes in unescaped because it is markup already. lifetimes needs at least two
        // entries, and each gets a "Z" appended, so it must carry no zone of its own. The AuthInfo
        // Id and the timestamp Id are fixed values.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:wsse=\"" + SECEXT + "\""
            + " xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\" xmlns:wsu=\"" + UTILITY + "\""
            + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\" xmlns:wst=\"" + TRUST + "\"><S:Header>"
            + "<wsa:Action S:mustUnderstand=\"1\">" + TRUST + "/RST/Issue</wsa:Action>"
            + "<wsa:To S:mustUnderstand=\"1\">" + escape(stsUrl) + "</wsa:To>"
            + "<ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/LiveID/SoapServices/v1\" Id=\"PPAuthInfo\">"
            + "<ps:BinaryVersion>5</ps:BinaryVersion><ps:HostingApp>" + escape(clientInfo) + "</ps:HostingApp></ps:AuthInfo>"
            + "<wsse:Security>" + assertion + "<wsu:Timestamp Id=\"Timestamp\"><wsu:Created>" + lifetimes[0] + "Z</wsu:Created>"
            + "<wsu:Expires>" + lifetimes[1] + "Z</wsu:Expires></wsu:Timestamp></wsse:Security></S:Header>"
            + "<S:Body><wst:RequestSecurityToken Id=\"RST0\"><wst:RequestType>" + TRUST + "/Issue</wst:RequestType>"
            + "<wsp:AppliesTo><wsa:EndpointReference><wsa:Address>" + escape(appliesTo) + "</wsa:Address></wsa:EndpointReference>"
            + "</wsp:AppliesTo><wsp:PolicyReference URI=\"" + escape(policy) + "\"></wsp:PolicyReference>"
            + "</wst:RequestSecurityToken></S:Body></S:Envelope>";
    }

    /**
     * Used both for element text and for the double-quoted PolicyReference URI attribute.
     */
    private static String escape(String s) {
        TextBuffer b = new TextBuffer();
        b.appendEscaped(s);
        return b.getText();
    }
}
