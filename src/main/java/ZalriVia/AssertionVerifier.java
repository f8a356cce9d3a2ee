package ZalriVia;

import java.io.StringReader;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Checks the XML signature (the enveloped ds:Signature child of the assertion element) of a SAML
 * assertion with the JDK's XML signature API. The key is the public key of the client's SAML
 * token certificate when one is set, otherwise the certificate in the signature's KeyInfo, which
 * becomes the signing certificate. Errors: CertificateException 606 when the assertion is not
 * signed, 603 when it cannot be read or its signature does not verify.
 */
public class AssertionVerifier {

    /**
     * 0 selects AssertionID as the ID attribute, any other value selects ID.
     */
    private final int samlVersion;

    private SamlTokenClient client;

    private String assertion = "";

    private Certificate2 signingCertificate;

    /** samlVersion: 0 SAML 1.x (the ID attribute is AssertionID), 1 SAML 2.0 (ID); owner and settings are not needed here. */
    public AssertionVerifier(Object owner, Object settings, int samlVersion) {
        this.samlVersion = samlVersion;
    }

    /** The client whose SAML token certificate, when set, is the key the signature must verify with. */
    public void setClient(SamlTokenClient client) {
        this.client = client;
    }

    public void setAssertion(String xml) {
        assertion = xml;
    }

    /** The certificate the assertion was signed with, after verify(). */
    public Certificate2 getSigningCertificate() {
        return signingCertificate;
    }

    public void verify() throws CertificateException {
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // Namespace awareness is required for the namespace and local-name checks and for the
            // XML signature API.
            f.setNamespaceAware(true);
            // Any DOCTYPE is rejected, so no entity in the assertion is ever expanded; such input
            // fails with 603.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(assertion)));
            root = doc.getDocumentElement();
        } catch (Exception e) {
            throw new CertificateException(e, 603, "Cannot read the assertion: " + DerException.describe(e));
        }
        // The DOM resolves "#id" references only through attributes declared as IDs, so this must
        // run before validation and before coversRoot.
        markIds(root);
        Element signature = null;
        // Only direct children of the root are searched, and the first Signature found is used.
        for (Node n = root.getFirstChild(); n != null && signature == null; n = n.getNextSibling()) {
            if (n instanceof Element && XMLSignature.XMLNS.equals(n.getNamespaceURI()) && "Signature".equals(n.getLocalName())) {
                signature = (Element) n;
            }
        }
        if (signature == null) {
            throw new CertificateException(606, "The assertion is not signed.");
        }
        // When the token certificate is set, its key is the only one used. KeyInfo is not read and
        // signingCertificate is not set by this call.
        Certificate2 token = client != null ? client.getSamlToken() : null;
        CertificateSelector selector = new CertificateSelector(token != null ? token.getPublicKey() : null);
        boolean valid;
        try {
            DOMValidateContext context = new DOMValidateContext(selector, signature);
            XMLSignature xmlSignature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
            // validate only proves that what the references point at is signed. coversRoot then
            // requires that this assertion is among them, and runs only once validate has passed.
            valid = xmlSignature.validate(context) && coversRoot(xmlSignature, root);
        } catch (Exception e) {
            throw new CertificateException(e, 603, "Cannot verify the signature of the assertion: " + DerException.describe(e));
        }
        if (!valid) {
            throw new CertificateException(603, "The signature of the assertion is not valid.");
        }
        if (selector.certificate != null) {
            try {
                // The certificate from KeyInfo is converted through its DER encoding.
                signingCertificate = new Certificate2(selector.certificate.getEncoded());
            } catch (java.security.cert.CertificateEncodingException e) {
                throw new CertificateException(e, 603, DerException.describe(e));
            }
        }
    }

    /** True when a reference of the signature covers the whole document or the root assertion element itself. */
    private boolean coversRoot(XMLSignature s, Element root) {
        // getAttribute returns "" for a missing attribute, which the length check below uses so
        // "#" alone never matches.
        String id = root.getAttribute(samlVersion == 0 ? "AssertionID" : "ID");
        for (Object o : s.getSignedInfo().getReferences()) {
            String uri = ((Reference) o).getURI();
            // An empty URI signs the whole document. "#id" counts only when the id resolves to
            // this root element itself.
            if ("".equals(uri) || (id.length() > 0 && ("#" + id).equals(uri) && root.getOwnerDocument().getElementById(id) == root)) {
                return true;
            }
        }
        return false;
    }

    /** Declares the ID attributes (AssertionID or ID, and Id) the signature's reference points at. */
    private void markIds(Element e) {
        NamedNodeMap attributes = e.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.item(i).getNodeName();
            // Id is declared on any element that carries it, whatever the SAML version.
            if (name.equals(samlVersion == 0 ? "AssertionID" : "ID") || name.equals("Id")) {
                e.setIdAttribute(name, true);
            }
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                markIds((Element) children.item(i));
            }
        }
    }

    /** Gives the fixed key, or the key of the first X.509 certificate in the KeyInfo (kept). */
    private static final class CertificateSelector extends KeySelector {

        private final PublicKey fixed;

        X509Certificate certificate;

        CertificateSelector(PublicKey fixed) {
            this.fixed = fixed;
        }

        @Override
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
                throws KeySelectorException {
            // KeyInfo is read only when no fixed key is given, and the first X.509 certificate in
            // document order is kept.
            if (fixed == null && keyInfo != null) {
                for (Iterator it = keyInfo.getContent().iterator(); it.hasNext() && certificate == null;) {
                    XMLStructure s = (XMLStructure) it.next();
                    if (s instanceof X509Data) {
                        for (Iterator c = ((X509Data) s).getContent().iterator(); c.hasNext() && certificate == null;) {
                            Object o = c.next();
                            if (o instanceof X509Certificate) {
                                certificate = (X509Certificate) o;
                            }
                        }
                    }
                }
            }
            // The fixed key takes precedence; with neither key available, validation fails through
            // the exception below.
            final Key key = fixed != null ? fixed : certificate != null ? certificate.getPublicKey() : null;
            if (key == null) {
                throw new KeySelectorException("No certificate to verify the signature with.");
            }
            return new KeySelectorResult() {
                public Key getKey() {
                    return key;
                }
            };
        }
    }
}
