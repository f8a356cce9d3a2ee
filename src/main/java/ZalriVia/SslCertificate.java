package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

/**
 * An X.509 certificate as the socket engine passes it around: a server's certificate, the
 * certificate a caller accepts, or a local certificate with its private key (a client certificate,
 * or the certificate a server presents), loaded from a PKCS12 or JKS store.
 */
public class SslCertificate {

    /** The certificate first, then the issuers a store holds for it. */
    private final X509Certificate[] chain;

    /** The private key, or null. */
    private final PrivateKey privateKey;

    /**
     * Decodes a certificate, DER or PEM.
     *
     * @throws DerException 281 when the bytes are not a certificate.
     */
    public SslCertificate(byte[] encoded) {
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // Only the first certificate in the bytes is read, so a PEM file holding several still
            // gives a chain of one.
            chain = new X509Certificate[] {
                (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded))
            };
        } catch (Exception e) {
            throw new DerException(e, 281, "Cannot decode the certificate: " + DerException.describe(e));
        }
        // A decoded certificate never carries a key, so hasPrivateKey() is false for it.
        privateKey = null;
    }

    /** Copies another certificate, with its key if it has one. */
    public SslCertificate(SslCertificate other) {
        // The chain array is shared, not copied; nothing here writes to it, and getChain() hands
        // out clones.
        chain = other.chain;
        privateKey = other.privateKey;
    }

    /** Holds a chain (the certificate first) and its private key, or null. */
    SslCertificate(X509Certificate[] chain, PrivateKey privateKey) {
        this.chain = chain;
        this.privateKey = privateKey;
    }

    /**
     * Loads a certificate and its private key from a key store file.
     *
     * @param storeType a KeyStore type ("PKCS12", "JKS"); empty for the JDK's default type.
     * @param storeFile path of the store.
     * @param password password of the store and of its key.
     * @param subject picks the key entry: empty or "*" for the first one, otherwise an alias, a
     *     distinguished name or a part of one ("CN=host,O=Org"), or a bare common name.
     * @throws DerException 281 when the store cannot be read or holds no matching key entry.
     */
    public static SslCertificate fromStore(String storeType, String storeFile, String password, String subject) {
        // A null password becomes an empty one, and the same characters open both the store and
        // its key.
        char[] pw = TextUtil.nullToEmpty(password).toCharArray();
        String wanted = TextUtil.nullToEmpty(subject).trim();
        try {
            KeyStore store = KeyStore.getInstance(TextUtil.isEmpty(storeType) ? KeyStore.getDefaultType() : storeType);
            InputStream in = new FileInputStream(storeFile);
            try {
                // The stream is closed even when load fails; the failure then reaches the catch
                // below as error 281.
                store.load(in, pw);
            } finally {
                in.close();
            }
            for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
                String alias = aliases.nextElement();
                Certificate[] found = store.getCertificateChain(alias);
                // Trusted-certificate entries, entries with no chain, and chains not starting with
                // an X.509 certificate are skipped.
                if (!store.isKeyEntry(alias) || found == null || !(found[0] instanceof X509Certificate)
                        || !matches(alias, (X509Certificate) found[0], wanted)) {
                    continue;
                }
                // A key under a different password throws here, which ends the whole search with
                // the load error rather than trying the next alias.
                Key key = store.getKey(alias, pw);
                if (key instanceof PrivateKey) {
                    // Copied into an X509Certificate array because the store returns
                    // Certificate[]; a non-X.509 issuer throws ArrayStoreException and ends up as
                    // error 281.
                    X509Certificate[] chain = new X509Certificate[found.length];
                    System.arraycopy(found, 0, chain, 0, found.length);
                    return new SslCertificate(chain, (PrivateKey) key);
                }
            }
        } catch (Exception e) {
            throw new DerException(e, 281, "Cannot load the certificate store " + storeFile + ": " + DerException.describe(e));
        }
        // Reached when no alias matched, or none of the matches held a private key.
        throw new DerException(281, "No certificate with a private key matches \"" + wanted + "\" in " + storeFile + ".");
    }

    private static boolean matches(String alias, X509Certificate cert, String wanted) {
        // Empty or "*" takes the first key entry in the store's own alias order.
        if (wanted.length() == 0 || wanted.equals("*") || alias.equalsIgnoreCase(wanted)) {
            return true;
        }
        // Whole RDNs are compared, so "CN=host" matches "CN=host,O=Org" but not "CN=hostname".
        String part = wanted.indexOf('=') < 0 ? "cn=" + wanted : wanted;
        // Commas on both ends let whole RDNs match: "CN=host,O=Org" becomes ",cn=host,o=org,", and
        // "host" is looked up as ",cn=host,". The parts must keep the certificate's order, so
        // "O=Org,CN=host" does not match.
        String dn = "," + cert.getSubjectX500Principal().getName().toLowerCase() + ",";
        return dn.contains("," + part.replace(", ", ",").toLowerCase() + ",");
    }

    /** Returns the subject's distinguished name (RFC 2253), as UTF-8 bytes. */
    public byte[] getSubject() {
        return TextUtil.toBytes(chain[0].getSubjectX500Principal().getName());
    }

    public boolean hasPrivateKey() {
        return privateKey != null;
    }

    public X509Certificate getCertificate() {
        return chain[0];
    }

    PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** Returns the certificate followed by the issuers its store held. */
    X509Certificate[] getChain() {
        // The copy is shallow, so callers can replace entries without changing this chain.
        return chain.clone();
    }
}
