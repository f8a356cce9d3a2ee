package ZalriVia;

import java.io.StringReader;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Decrypts an XML Encryption EncryptedData element (such as the one of an EncryptedAssertion)
 * with JCE: the content key comes from the EncryptedKey in its KeyInfo, decrypted with the
 * certificate's private key (rsa-oaep-mgf1p or rsa-1_5); the content is AES (128, 192, 256) or
 * triple DES in CBC mode, the IV before the cipher text. Errors: CertificateException 603.
 */
public class XmlDecryptor {

    private static final String XENC = "http://www.w3.org/2001/04/xmlenc#";

    private Certificate2 certificate;

    private String input = "";

    private String output = "";

    /** The owner and the caller's XML settings are not needed here. */
    public XmlDecryptor(Object owner, Object settings) {
    }

    /** The certificate whose private key decrypts the content key. */
    public void setCertificate(Certificate2 certificate) {
        this.certificate = certificate;
    }

    /** The EncryptedData element, as XML text. */
    public void setInput(String xml) {
        input = xml;
    }

    /** The decrypted content, as UTF-8 text. */
    public String getOutput() {
        return output;
    }

    public void decrypt() throws CertificateException {
        if (certificate == null || !certificate.hasPrivateKey()) {
            throw new CertificateException(603, "A certificate with a private key is needed to decrypt the assertion.");
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setNamespaceAware(true);
            Element data = f.newDocumentBuilder().parse(new InputSource(new StringReader(input))).getDocumentElement();
            Element encryptedKey = child(data, "EncryptedKey");
            if (encryptedKey == null) {
                throw new CertificateException(603, "The encrypted data carries no EncryptedKey.");
            }
            String keyAlgorithm = algorithm(encryptedKey);
            Cipher rsa;
            if (keyAlgorithm.equals(XENC + "rsa-oaep-mgf1p")) {
                rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            } else if (keyAlgorithm.equals(XENC + "rsa-1_5")) {
                rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            } else {
                throw new CertificateException(603, "Unsupported key transport algorithm: " + keyAlgorithm + ".");
            }
            rsa.init(Cipher.DECRYPT_MODE, certificate.getPrivateKey());
            byte[] key = null;
            try {
                key = rsa.doFinal(cipherValue(encryptedKey));
            } catch (javax.crypto.BadPaddingException e) {
                if (!keyAlgorithm.equals(XENC + "rsa-1_5")) {
                    throw e;
                }
            }

            String dataAlgorithm = algorithm(data);
            String jce;
            if (dataAlgorithm.startsWith(XENC + "aes") && dataAlgorithm.endsWith("-cbc")) {
                jce = "AES";
            } else if (dataAlgorithm.equals(XENC + "tripledes-cbc")) {
                jce = "DESede";
            } else {
                throw new CertificateException(603, "Unsupported encryption algorithm: " + dataAlgorithm + ".");
            }
            // rsa-1_5: a key block that does not unpad, or a key of the wrong length, goes on as a
            // random key of the right length, so it fails as a wrong key does and no error tells of
            // the padding.
            int keyLength = jce.equals("AES") ? Integer.parseInt(dataAlgorithm.substring(XENC.length() + 3, XENC.length() + 6)) / 8 : 24;
            if (keyAlgorithm.equals(XENC + "rsa-1_5") && (key == null || key.length != keyLength)) {
                key = CryptoUtil.randomBytes(keyLength);
            }
            byte[] content = cipherValue(data);
            int ivLength = jce.equals("AES") ? 16 : 8;
            Cipher cipher = Cipher.getInstance(jce + "/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, jce), new IvParameterSpec(content, 0, ivLength));
            byte[] plain = cipher.doFinal(content, ivLength, content.length - ivLength);
            // XML Encryption padding: the last byte is the number of padding bytes.
            int pad = plain.length > 0 ? plain[plain.length - 1] & 0xff : 0;
            if (pad < 1 || pad > ivLength || pad > plain.length) {
                throw new CertificateException(603, "The decrypted data is not padded correctly (wrong key?).");
            }
            output = TextUtil.toText(Arrays.copyOf(plain, plain.length - pad));
        } catch (CertificateException e) {
            throw e;
        } catch (Exception e) {
            throw new CertificateException(e, 603, "Cannot decrypt the assertion: " + DerException.describe(e));
        }
    }

    /** The first xenc element of that name under e (KeyInfo included), or null. */
    private static Element child(Element e, String name) {
        NodeList list = e.getElementsByTagNameNS(XENC, name);
        return list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** The Algorithm of e's own EncryptionMethod. */
    private static String algorithm(Element e) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XENC.equals(n.getNamespaceURI()) && "EncryptionMethod".equals(n.getLocalName())) {
                return ((Element) n).getAttribute("Algorithm");
            }
        }
        return "";
    }

    /** The bytes of e's own CipherData/CipherValue. */
    private static byte[] cipherValue(Element e) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && XENC.equals(n.getNamespaceURI()) && "CipherData".equals(n.getLocalName())) {
                Element value = child((Element) n, "CipherValue");
                if (value != null) {
                    return TextUtil.base64Decode(TextUtil.fromAscii(value.getTextContent()));
                }
            }
        }
        throw new CertificateException(603, "No CipherValue in " + e.getLocalName() + ".");
    }
}
