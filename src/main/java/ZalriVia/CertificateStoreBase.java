package ZalriVia;

import java.security.PublicKey;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Date;
import java.util.Vector;

/**
 * Base of the certificate stores: the entries loaded, the subject last found, and the properties of a
 * certificate as the stores report them.
 */
abstract class CertificateStoreBase {

    /** The CertificateEntry objects loaded. */
    protected Vector entries = new Vector();
    /** Subject of the certificate the last search found. */
    protected String selectedSubject;
    /** Description of the certificate the last search found (CertificateInfo.toText). */
    protected String certificateText;

    protected CertificateStoreBase() {
    }

    /** Subject distinguished name in RFC 2253 form (last RDN first), such as "CN=Test,O=Example,C=US". */
    static String getSubject(Certificate2 c) {
        return c.getCertificate().getSubjectX500Principal().getName();
    }

    /**
     * Key usage bits as the KeyUsage BIT STRING holds them in its first two octets: 0x80 digitalSignature,
     * 0x40 nonRepudiation, 0x20 keyEncipherment, 0x10 dataEncipherment, 0x08 keyAgreement, 0x04 keyCertSign,
     * 0x02 cRLSign, 0x01 encipherOnly, 0x8000 decipherOnly; 0 without the extension.
     */
    static int getUsage(Certificate2 c) {
        boolean[] bits = c.getCertificate().getKeyUsage();
        int usage = 0;
        // getKeyUsage returns null without the extension; only the 9 named bits are read.
        for (int i = 0; bits != null && i < bits.length && i < 9; i++) {
            if (bits[i]) {
                // Bits 0 to 7 fill the first octet from the top, and bit 8 goes to the top of the
                // second. For example, bits 0 and 2 give 0xA0.
                usage |= i < 8 ? 0x80 >> i : 0x8000;
            }
        }
        return usage;
    }

    protected byte[] getEncoded(Certificate2 c) {
        try {
            return c.getCertificate().getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            // Wraps the checked encoding exception in the store's own exception.
            throw new CertificateException(e, 274, "Could not encode certificate.");
        }
    }

    protected Date getEffectiveDate(Certificate2 c) {
        return c.getCertificate().getNotBefore();
    }

    protected Date getExpirationDate(Certificate2 c) {
        return c.getCertificate().getNotAfter();
    }

    /** Key size in bits: RSA modulus, DSA prime or EC field size. */
    protected int getPublicKeyLength(Certificate2 c) {
        PublicKey key = c.getCertificate().getPublicKey();
        if (key instanceof RSAKey) {
            return ((RSAKey) key).getModulus().bitLength();
        }
        if (key instanceof DSAKey) {
            return ((DSAKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECKey) {
            // Curve size is taken from the field, for example 256 for P-256.
            return ((ECKey) key).getParams().getCurve().getField().getFieldSize();
        }
        // Other key types report the whole encoded key in bits, header included. For example, a
        // 44-byte encoding gives 352.
        return key.getEncoded().length * 8;
    }

    /** The SubjectPublicKeyInfo, DER encoded. */
    protected byte[] getPublicKey(Certificate2 c) {
        return c.getCertificate().getPublicKey().getEncoded();
    }

    /** Key algorithm name, such as "RSA", "DSA" or "EC". */
    protected String getPublicKeyAlgorithm(Certificate2 c) {
        return c.getCertificate().getPublicKey().getAlgorithm();
    }

    /** Certificate version: 1, 2 or 3. */
    protected int getVersion(Certificate2 c) {
        return c.getCertificate().getVersion();
    }

    /** Issuer distinguished name in RFC 2253 form. */
    protected String getIssuer(Certificate2 c) {
        return c.getCertificate().getIssuerX500Principal().getName();
    }

    /** Signature algorithm name, such as "SHA256withRSA". */
    protected String getSignatureAlgorithm(Certificate2 c) {
        return c.getCertificate().getSigAlgName();
    }
}
