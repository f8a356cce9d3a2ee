package ZalriVia;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import standin.ExcelServicesStandIn;
import standin.SignInEndpoints;

/**
 * SharePoint sign-ins against the stand-in: SOAP calls with NTLM or Basic and a SOAP fault,
 * SharePoint Online (managed and federated users, through SharePointOnlineClient and through
 * SharePointAuthRequest), forms; and SAML assertions parsed, verified and decrypted offline.
 */
class SharePointSignInTest {

    @TempDir
    static Path dir;

    static ExcelServicesStandIn server;

    static String base;

    static PrivateKey key;

    static X509Certificate cert;

    @BeforeAll
    static void start() throws Exception {
        server = new ExcelServicesStandIn(dir.toFile(), 100, "alice", "secret");
        server.signIns = new SignInEndpoints(Map.of("ann@contoso.example", "pw-ann", "bob@fed.example", "pw-bob", "carol", "pw-carol"),
                "fed.example");
        server.start(0);
        base = "http://127.0.0.1:" + server.getPort();
        Path store = dir.resolve("idp.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "idp", "-keyalg",
                "RSA", "-keysize", "2048", "-dname", "CN=idp.test", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "changeit").redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        key = (PrivateKey) ks.getKey("idp", "changeit".toCharArray());
        cert = (X509Certificate) ks.getCertificate("idp");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static SharePointOnlineClient client(String user, String password) {
        SharePointOnlineClient c = new SharePointOnlineClient(null, null);
        c.setUrl(base + "/sites/team");
        c.setUser(user);
        c.setPassword(password);
        return c;
    }

    /** UserGroup.asmx GetCurrentUserInfo: the login name the request signed in as. */
    private static String currentUser(SharePointOnlineClient c) {
        TextBuffer xpath = new TextBuffer();
        c.buildSoapRequest("GetCurrentUserInfo", "directory/", xpath);
        c.callOperation(c.userGroupService.getText());
        c.setXPath(xpath.getText() + "/GetUserInfo/User");
        return c.getXPathValue("LoginName");
    }

    @Test
    void soapCallsSignInWithNtlmOrBasicAndAFaultBecomesAServiceError() {
        SharePointOnlineClient ntlm = client("alice", "secret");
        assertEquals("STANDIN\\alice", currentUser(ntlm));
        assertTrue(ntlm.getRequestXml().contains("<GetCurrentUserInfo xmlns=\"http://schemas.microsoft.com/sharepoint/soap/directory/\">"));
        assertThrows(DerException.class, () -> ntlm.executeRequest(base + "/sites/team/no-such-page", null, null));
        assertEquals("STANDIN\\alice", currentUser(ntlm));
        assertTrue(ntlm.getRequestXml().contains("<GetCurrentUserInfo "), ntlm.getRequestXml());

        SharePointOnlineClient basic = client("alice", "secret");
        basic.setAuthScheme(0);
        assertEquals("STANDIN\\alice", currentUser(basic));
        assertEquals(401, assertThrows(ServiceException.class, () -> currentUser(client("alice", "wrong"))).getCode());

        TextBuffer xpath = new TextBuffer();
        ntlm.buildSoapRequest("GetNothing", "directory/", xpath);
        ntlm.addEscapedParameter("name", "a<b");
        ServiceException fault = assertThrows(ServiceException.class, () -> ntlm.callOperation(ntlm.userGroupService.getText()));
        assertEquals(909, fault.getCode());
        assertEquals("Server did not recognize the value of HTTP Header SOAPAction: http://schemas.microsoft.com/sharepoint/soap/directory/GetNothing.",
                fault.getMessage());
        assertTrue(ntlm.getRequestXml().contains("<name>a&lt;b</name>"));
    }

    @Test
    void sharePointOnlineSignsInManagedAndFederatedUsersThroughTheTokenService() {
        for (String[] u : new String[][] {{"ann@contoso.example", "pw-ann", "false"}, {"bob@fed.example", "pw-bob", "true"}}) {
            SharePointOnlineClient c = client(u[0], u[1]);
            c.config("SPOnlineSTS=" + base + "/rst2.srf");
            c.config("SPOnlineSSO=" + u[2]);
            c.setAuthScheme(7);
            assertEquals(u[0], currentUser(c));
            assertEquals(7, c.getAuthScheme());
        }
        SharePointOnlineClient wrong = client("ann@contoso.example", "nope");
        wrong.config("SPOnlineSTS=" + base + "/rst2.srf");
        wrong.setAuthScheme(7);
        assertEquals(913, assertThrows(ServiceException.class, () -> currentUser(wrong)).getCode());
    }

    @Test
    void anOnlineConnectionGetsTheSiteCookieThroughTheSignInRequest() {
        for (String[] u : new String[][] {{"ann@contoso.example", "pw-ann"}, {"bob@fed.example", "pw-bob"}}) {
            DataRow connection = connection(u[0], u[1]);
            DataRow settings = new DefaultEntry();
            ServiceInitializer.initialize(engine(connection), settings);
            String cookie = settings.get("cookies");
            assertTrue(cookie.startsWith("SPOIDCRL="), cookie);
            assertEquals(cookie, connection.get("_persist_authcookie"));
            long minutes = Long.parseLong(connection.get("_persist_expires")) - System.currentTimeMillis() / 60000L;
            assertTrue(minutes > 55 && minutes <= 60, "expires in " + minutes);

            SharePointOnlineClient c = client("", "");
            c.setAuthScheme(3);
            c.config("HttpCookies=" + cookie);
            assertEquals(u[0], currentUser(c));
        }
        ODataException refused = assertThrows(ODataException.class,
                () -> ServiceInitializer.initialize(engine(connection("ann@contoso.example", "nope")), new DefaultEntry()));
        assertTrue(refused.getMessage().endsWith("Authentication Failure:The entered and stored passwords do not match."), refused.getMessage());
    }

    private static DataRow connection(String user, String password) {
        DataRow c = new DefaultEntry();
        c.put("URL", base + "/sites/team/");
        c.put("File", "Book.xlsx");
        c.put("SharePointEdition", "SharePoint Online");
        c.put("User", user);
        c.put("Password", password);
        c.put("SPOnlineSTS", base + "/RST2.srf");
        return c;
    }

    /** The engine ServiceInitializer runs in: the connection's properties, and operations run in a ServiceContext. */
    private static QueryContext engine(DataRow connection) {
        return new QueryContext() {
            public Object getService(String name) {
                return (LanguageService) set -> connection;
            }

            public PropertyBag newPropertyBag() {
                return new DefaultEntry();
            }

            public PropertyBag[] execute(QueryOperation operation, PropertyBag input) {
                ServiceContext context = new ServiceContext(input);
                operation.execute(context);
                return (PropertyBag[]) context.getRows().toArray(new PropertyBag[0]);
            }
        };
    }

    @Test
    void formsSignInSendsTheCookieTheLoginServiceSets() {
        SharePointOnlineClient c = client("carol", "pw-carol");
        c.setAuthScheme(6);
        assertEquals("carol", currentUser(c));
        assertEquals("carol", currentUser(c));
        SharePointOnlineClient wrong = client("carol", "nope");
        wrong.setAuthScheme(6);
        ServiceException e = assertThrows(ServiceException.class, () -> currentUser(wrong));
        assertEquals("Failed to get Form-based cookies.", e.getMessage());
    }

    @Test
    void anAssertionFromTheFederationServerIsReadIntoClaims() {
        SamlTokenClient saml = new SamlTokenClient(null, null);
        saml.config("User=bob@fed.example");
        saml.config("Password=pw-bob");
        saml.setUserRealm(base + "/GetUserRealm.srf");
        saml.setAppliesTo("urn:federation:MicrosoftOnline");
        saml.requestAssertion();
        assertEquals(0, saml.getSamlVersion());
        assertEquals(base + "/adfs/services/trust", saml.getPassword());
        assertEquals("bob@fed.example", claim(saml, "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier").getValue());
        assertEquals("bob@fed.example", claim(saml, "http://schemas.xmlsoap.org/claims/UPN").getValue());
        assertEquals("http://schemas.microsoft.com/ws/2008/06/identity/authenticationmethod/password",
                claim(saml, "http://schemas.microsoft.com/ws/2008/06/identity/claims/authenticationmethod").getValue());
    }

    @Test
    void aSignedAssertionIsVerifiedAndAnEncryptedOneDecrypted() throws Exception {
        String signed = signedAssertion("Editors");
        SamlTokenClient saml = new SamlTokenClient(null, null);
        saml.parseAssertion(signed);
        assertEquals(1, saml.getSamlVersion());
        assertEquals("_a75f", saml.getRelyingParty());
        assertEquals(cert, saml.getSamlToken().getCertificate());
        Claim nameId = claim(saml, "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/nameidentifier");
        assertEquals("dana@example.test", nameId.getValue());
        assertEquals("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress",
                nameId.getProperty("http://schemas.xmlsoap.org/ws/2005/05/identity/claimproperties/format"));
        Claim role = claim(saml, "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role");
        assertEquals("Editors", role.getValue());
        assertEquals("http://www.w3.org/2001/XMLSchema#string", role.getValueType());
        assertEquals("https://idp.test/", role.getOriginalIssuer());
        saml.parseAssertion(signedAssertion("Admins"));
        assertEquals("Admins", claim(saml, "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role").getValue());

        String tampered = signed.replace("Editors", "Admins");
        CertificateException bad = assertThrows(CertificateException.class, () -> new SamlTokenClient(null, null).parseAssertion(tampered));
        assertEquals(603, bad.getCode());

        SamlTokenClient decrypting = new SamlTokenClient(null, null);
        decrypting.setEncryptionKey(new Certificate2(7, ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getEncoded())
                + "\n-----END PRIVATE KEY-----\n").getBytes(UTF_8), "", ""));
        decrypting.config("DecryptAssertion=true");
        decrypting.parseAssertion(encrypted(signed));
        assertEquals(signed, decrypting.getAssertion());
        assertEquals("Editors", claim(decrypting, "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role").getValue());
    }

    private static Claim claim(SamlTokenClient saml, String type) {
        for (Object c : saml.getClaims()) {
            if (((Claim) c).getType().equals(type)) {
                return (Claim) c;
            }
        }
        throw new AssertionError("no claim " + type);
    }

    /** A SAML 2.0 assertion, enveloped-signed (RSA-SHA256, exclusive c14n) with the test's key and certificate. */
    private static String signedAssertion(String role) throws Exception {
        String xml = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ID=\"_a75f\" Version=\"2.0\" IssueInstant=\"2030-01-01T00:00:00Z\">"
                + "<saml:Issuer>https://idp.test/</saml:Issuer><saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:"
                + "emailAddress\">dana@example.test</saml:NameID></saml:Subject><saml:Conditions NotBefore=\"2030-01-01T00:00:00Z\""
                + " NotOnOrAfter=\"2030-01-01T01:00:00Z\"/><saml:AttributeStatement><saml:Attribute"
                + " Name=\"http://schemas.xmlsoap.org/ws/2005/05/identity/claims/role\"><saml:AttributeValue xsi:type=\"xs:string\">" + role
                + "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement><saml:AuthnStatement AuthnInstant=\"2030-01-01T00:00:00Z\">"
                + "<saml:AuthnContext><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"
                + "</saml:AuthnContextClassRef></saml:AuthnContext></saml:AuthnStatement></saml:Assertion>";
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(UTF_8)));
        Element root = doc.getDocumentElement();
        root.setIdAttribute("ID", true);
        XMLSignatureFactory f = XMLSignatureFactory.getInstance("DOM");
        Reference ref = f.newReference("#_a75f", f.newDigestMethod(DigestMethod.SHA256, null),
                List.of(f.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                        f.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)), null, null);
        SignedInfo si = f.newSignedInfo(f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
                f.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null), List.of(ref));
        KeyInfoFactory kif = f.getKeyInfoFactory();
        f.newXMLSignature(si, kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert))))).sign(
                new DOMSignContext(key, root, root.getFirstChild().getNextSibling()));
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty("omit-xml-declaration", "yes");
        t.transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    /** The assertion as a SAML 2.0 EncryptedAssertion: AES-128-CBC, its key by RSA-OAEP to the test's certificate. */
    private static String encrypted(String assertion) throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance("AES");
        gen.init(128);
        SecretKey aes = gen.generateKey();
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, aes, new IvParameterSpec(iv));
        byte[] body = c.doFinal(assertion.getBytes(UTF_8));
        byte[] data = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(body, 0, data, iv.length, body.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, cert.getPublicKey());
        String xenc = "http://www.w3.org/2001/04/xmlenc#";
        return "<saml:EncryptedAssertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"><xenc:EncryptedData xmlns:xenc=\"" + xenc
                + "\" Type=\"" + xenc + "Element\"><xenc:EncryptionMethod Algorithm=\"" + xenc + "aes128-cbc\"/><ds:KeyInfo"
                + " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\"><xenc:EncryptedKey><xenc:EncryptionMethod Algorithm=\"" + xenc
                + "rsa-oaep-mgf1p\"/><xenc:CipherData><xenc:CipherValue>" + Base64.getEncoder().encodeToString(rsa.doFinal(aes.getEncoded()))
                + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedKey></ds:KeyInfo><xenc:CipherData><xenc:CipherValue>"
                + Base64.getEncoder().encodeToString(data) + "</xenc:CipherValue></xenc:CipherData></xenc:EncryptedData></saml:EncryptedAssertion>";
    }
}
