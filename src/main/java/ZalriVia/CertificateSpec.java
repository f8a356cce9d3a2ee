package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A certificate as the settings name it (ExcelServicesSettings): its own encoding (Bytes, or
 * Encoding in base64), or the store that holds it and the entry to pick. Format is the store type:
 * 0 USER, 1 MACHINE, 2 PFXFILE, 3 PFXBLOB, 4 JKSFILE, 5 JKSBLOB, 6 PEMKEY_FILE, 7 PEMKEY_BLOB, 8
 * PUBLIC_KEY_FILE, 9 PUBLIC_KEY_BLOB, 10 SSHPUBLIC_KEY_BLOB, 11 P7BFILE, 12 P7BBLOB, 13
 * SSHPUBLIC_KEY_FILE, 14 PPKFILE, 15 PPKBLOB, 16 XMLFILE, 17 XMLBLOB; a file store is at Location,
 * a blob store is Data, opened with Password; the entry is the first whose subject contains
 * Subject (any for "" or "*"). The certificate is read from PKCS#12, JKS and PKCS#7 (or PEM/DER)
 * stores; the system stores (USER, MACHINE) and the key-only formats hold none here, and the
 * getters of what it says are then empty. Chain, Notes and Flags are kept for the caller.
 */
public class CertificateSpec {

    /**
     * Store type code, 0 to 17, as listed in the class comment; only 2 to 5, 11 and 12 are
     * searched here.
     */
    private int format;

    private String location = "";

    private byte[] data;

    private String password = "";

    private String subject = "";

    private byte[] bytes;

    private String thumbprint = "";

    private String chain = "";

    private String notes = "";

    private int flags;

    /** The certificate found, and its key store alias; looked up again after a change. */
    private X509Certificate certificate;

    private String alias = "";

    /**
     * Whether certificate and alias hold the lookup for the current settings; the setters of what
     * the search reads clear it.
     */
    private boolean resolved;

    public CertificateSpec() {
    }

    /** A certificate file (DER or PEM). */
    public CertificateSpec(String file) {
        // Format 11 goes through CertificateFactory.generateCertificates, which also reads a
        // single DER or PEM certificate.
        format = 11;
        location = TextUtil.nullToEmpty(file);
    }

    /** A certificate's encoding (DER or PEM). */
    public CertificateSpec(byte[] encoded) {
        // With bytes set, find parses them and never opens a store.
        bytes = encoded;
    }

    public CertificateSpec(int format, String store, String password, String subject) {
        this.format = format;
        location = TextUtil.nullToEmpty(store);
        this.password = TextUtil.nullToEmpty(password);
        this.subject = TextUtil.nullToEmpty(subject);
    }

    /** A store file and the encoding of the certificate to pick from it. */
    public CertificateSpec(int format, String store, String password, byte[] encoded) {
        // The store settings are kept for the getters, but the lookup uses only the encoding.
        this(format, store, password, "");
        bytes = encoded;
    }

    public CertificateSpec(int format, byte[] store, String password, String subject) {
        this(format, "", password, subject);
        data = store;
    }

    public CertificateSpec(int format, byte[] store, String password, byte[] encoded) {
        this(format, "", password, "");
        data = store;
        bytes = encoded;
    }

    /** The certificate, or null when none is found. */
    private X509Certificate certificate() {
        // The search runs once per settings change; a failed search is kept as null too, so it is
        // not retried until a setter clears resolved.
        if (!resolved) {
            // Set before searching so that a throwing search still counts as done.
            resolved = true;
            certificate = null;
            alias = "";
            try {
                certificate = find();
            } catch (Exception e) {
                // A missing file, a wrong password or a bad encoding all read as no certificate;
                // the getters then fall back to the values set or "".
                certificate = null;
            }
        }
        return certificate;
    }

    private X509Certificate find() throws Exception {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        if (bytes != null) {
            return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
        }
        // && binds tighter than ||: everything below 2 and everything above 5 except 11 and 12
        // finds nothing. For example, 6 returns null and 12 goes on.
        if (format < 2 || format > 5 && format != 11 && format != 12) {
            return null;
        }
        // A blob format with Data null throws here and so reads as no certificate.
        boolean blob = format == 3 || format == 5 || format == 12;
        InputStream in = blob ? new ByteArrayInputStream(data) : new FileInputStream(location);
        try {
            if (format >= 11) {
                for (Iterator i = factory.generateCertificates(in).iterator(); i.hasNext();) {
                    X509Certificate c = (X509Certificate) i.next();
                    if (picked(c)) {
                        return c;
                    }
                }
                return null;
            }
            // Formats 2 and 3 are PKCS12, 4 and 5 JKS.
            KeyStore store = KeyStore.getInstance(format < 4 ? "PKCS12" : "JKS");
            store.load(in, password.toCharArray());
            // The first alias in the key store's own order whose certificate matches wins.
            for (Enumeration e = store.aliases(); e.hasMoreElements();) {
                String name = (String) e.nextElement();
                Certificate c = store.getCertificate(name);
                if (c instanceof X509Certificate && picked((X509Certificate) c)) {
                    // alias is set only here, so certificate files leave it "".
                    alias = name;
                    return (X509Certificate) c;
                }
            }
            return null;
        } finally {
            // Closed even when loading or parsing throws.
            in.close();
        }
    }

    private boolean picked(X509Certificate c) {
        // Case-sensitive substring of the RFC 2253 name, so "Test" matches "CN=Test,O=Example" but
        // "test" does not.
        return subject.length() == 0 || subject.equals("*") || c.getSubjectX500Principal().getName().indexOf(subject) >= 0;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int value) {
        format = value;
        // Clears the cached lookup; setThumbprint, setChain, setNotes and setFlags leave it, since
        // the search does not read them.
        resolved = false;
    }

    /** The store file, or the system store's name. */
    public String getLocation() {
        return location;
    }

    public void setLocation(String value) {
        location = TextUtil.nullToEmpty(value);
        resolved = false;
    }

    /** The contents of a blob store. */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] value) {
        data = value;
        resolved = false;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = TextUtil.nullToEmpty(value);
        resolved = false;
    }

    /** The certificate's encoding (DER), or the one set. */
    public byte[] getBytes() {
        try {
            // May return null when nothing is set and nothing is found.
            return certificate() != null ? certificate.getEncoded() : bytes;
        } catch (java.security.cert.CertificateEncodingException e) {
            return bytes;
        }
    }

    public void setBytes(byte[] value) {
        bytes = value;
        resolved = false;
    }

    /** The certificate's encoding in base64. */
    public String getEncoding() {
        byte[] b = getBytes();
        return b == null ? "" : TextUtil.toAscii(TextUtil.base64Encode(b));
    }

    public void setEncoding(String value) {
        // Goes through setBytes so that the cached lookup is cleared as well.
        setBytes(TextUtil.base64Decode(TextUtil.fromAscii(value)));
    }

    /** The certificate's SHA-1 digest in hex, or the one set while there is no certificate. */
    public String getThumbprint() {
        try {
            if (certificate() == null) {
                return thumbprint;
            }
            // SHA-1 gives 20 bytes, each appended through TextUtil.toHex.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                sb.append(TextUtil.toHex(digest[i]));
            }
            return sb.toString();
        } catch (Exception e) {
            return thumbprint;
        }
    }

    public void setThumbprint(String value) {
        thumbprint = TextUtil.nullToEmpty(value);
    }

    /** The key store alias of the entry picked; "" outside key stores. */
    public String getAlias() {
        // Runs the lookup first so the alias matches the current settings.
        certificate();
        return alias;
    }

    public String getLabel() {
        return getAlias();
    }

    /** The system store named by Location (USER, MACHINE), else "". */
    public String getStoreName() {
        return format < 2 ? location : "";
    }

    /** The system store's place: CurrentUser or LocalMachine; "" for other formats. */
    public String getStoreLocation() {
        return format == 0 ? "CurrentUser" : format == 1 ? "LocalMachine" : "";
    }

    /** The store file of a file format, else "". */
    public String getPath() {
        // Data being null tells a file store from a blob store, so a blob format without Data
        // still reports Location.
        return format >= 2 && data == null ? location : "";
    }

    /** The subject picked by, or the certificate's subject once found. */
    public String getSubject() {
        // Once a certificate is found, its full DN replaces the subject that was set.
        return certificate() != null ? getSubjectDn() : subject;
    }

    public String getSubjectDn() {
        return certificate() != null ? certificate.getSubjectX500Principal().getName() : "";
    }

    public String getIssuer() {
        return getIssuerDn();
    }

    public String getIssuerDn() {
        return certificate() != null ? certificate.getIssuerX500Principal().getName() : "";
    }

    /** The common name of the subject. */
    public String getOwner() {
        String dn = getSubjectDn();
        int at = dn.indexOf("CN=");
        // Takes the text from after the first "CN=" up to the next comma or the end:
        // "CN=Test,O=Example" gives "Test".
        return at < 0 ? "" : dn.substring(at + 3, dn.indexOf(',', at) < 0 ? dn.length() : dn.indexOf(',', at));
    }

    /** The serial number in upper-case hex. */
    public String getSerial() {
        // BigInteger.toString(16) has no leading zeros: serial 255 gives "FF".
        return certificate() != null ? certificate.getSerialNumber().toString(16).toUpperCase() : "";
    }

    /** The X.509 version (3); 0 without a certificate. */
    public int getVersion() {
        return certificate() != null ? certificate.getVersion() : 0;
    }

    /** Whether there is a certificate and today is within its validity. */
    public boolean isValid() {
        try {
            if (certificate() == null) {
                return false;
            }
            // Throws both for an expired certificate and for one not yet valid; both return false.
            certificate.checkValidity();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The key store type the entry came from: PKCS12 or JKS; "" otherwise. */
    public String getContainer() {
        // The alias is non-empty only for an entry taken from a key store.
        return getAlias().length() == 0 ? "" : format < 4 ? "PKCS12" : "JKS";
    }

    /** The signature algorithm. */
    public String getExtra() {
        return certificate() != null ? certificate.getSigAlgName() : "";
    }

    public String getChain() {
        return chain;
    }

    public void setChain(String value) {
        chain = TextUtil.nullToEmpty(value);
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String value) {
        notes = TextUtil.nullToEmpty(value);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int value) {
        flags = value;
    }
}
