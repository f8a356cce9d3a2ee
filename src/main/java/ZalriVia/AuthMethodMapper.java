package ZalriVia;

/**
 * Maps the authentication method a SAML assertion names to the authentication method claim value:
 * SAML 1.x AuthenticationMethod URIs (kind 1) and SAML 2.0 AuthnContextClassRef URIs (kind 2).
 * A URI not in the table is given back as it is.
 */
public class AuthMethodMapper {

    /**
     * A mapped name is appended to this prefix: "password" becomes CLAIM + "password".
     */
    private static final String CLAIM = "http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/";

    private static final String SAML1 = "urn:oasis:names:tc:SAML:1.0:am:";

    private static final String SAML2 = "urn:oasis:names:tc:SAML:2.0:ac:classes:";

    /** SAML 1.x URI, claim name. */
    private static final String[][] SAML1_METHODS = {
        {SAML1 + "password", "password"}, {"urn:ietf:rfc:1510", "kerberos"}, {"urn:ietf:rfc:2945", "secureremotepassword"},
        {SAML1 + "HardwareToken", "hardwaretoken"}, {"urn:ietf:rfc:2246", "tlsclient"}, {SAML1 + "X509-PKI", "x509"},
        {SAML1 + "PGP", "pgp"}, {SAML1 + "SPKI", "spki"}, {SAML1 + "XKMS", "xkms"}, {"urn:ietf:rfc:3075", "xmldsig"},
        {SAML1 + "unspecified", "unspecified"}, {"urn:federation:authentication:windows", "windows"},
    };

    /** SAML 2.0 class, claim name. */
    private static final String[][] SAML2_METHODS = {
        {SAML2 + "Password", "password"}, {SAML2 + "PasswordProtectedTransport", "password"},
        {SAML2 + "Kerberos", "kerberos"}, {SAML2 + "SecureRemotePassword", "secureremotepassword"},
        {SAML2 + "TLSClient", "tlsclient"}, {SAML2 + "X509", "x509"}, {SAML2 + "PGP", "pgp"}, {SAML2 + "SPKI", "spki"},
        {SAML2 + "XMLDSig", "xmldsig"}, {SAML2 + "Smartcard", "smartcard"}, {SAML2 + "SmartcardPKI", "smartcardpki"},
        {SAML2 + "SoftwarePKI", "softwarepki"}, {SAML2 + "TimeSyncToken", "hardwaretoken"},
        {SAML2 + "unspecified", "unspecified"}, {"urn:federation:authentication:windows", "windows"},
    };

    /**
     * The windows URI is in both tables, so it maps for either kind. Several URIs share one claim:
     * Password and PasswordProtectedTransport both give the password claim.
     */
    public static String map(String uri, int kind) {
        // Any kind other than 2, including 0, uses the SAML 1.x table.
        String[][] table = kind == 2 ? SAML2_METHODS : SAML1_METHODS;
        for (int i = 0; i < table.length; i++) {
            // Exact, case-sensitive match, and the first row wins. A null uri matches nothing and
            // comes back null.
            if (table[i][0].equals(uri)) {
                return CLAIM + table[i][1];
            }
        }
        return uri;
    }
}
