/*
 * Loads the same two certificates from PKCS#7 stores given as PEM bytes, as DER bytes and as a
 * file path, and checks every entry and lookup against the JDK's own parse; a BER store holding
 * one of the certificates is read the same way. A second test pins the error codes for a missing
 * file, an unterminated PEM block, a bare certificate and a subject that matches nothing.
 */
package ZalriVia;

import static ZalriVia.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PKCS#7 certificate stores made by openssl (crl2pkcs7 in PEM and DER, cms -stream in BER), read against the JDK.
 */
class CertificateStoreTest {

    @TempDir
    File dir;

    @Test
    void loadsP7bAndFindsCertificates() throws Exception {
        byte[] pem = resource("certs.p7b");
        List<X509Certificate> jdk = new ArrayList<>();
        Collection<? extends Certificate> parsed = CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(pem));
        for (Certificate c : parsed) {
            jdk.add((X509Certificate) c);
        }
        assertEquals(2, jdk.size());
        File file = new File(dir, "certs.p7b");
        // The DER store is written to the temp directory so it can also be loaded by path.
        Files.write(file.toPath(), resource("certs-der.p7b"));

        // Type 0 passes the store bytes directly and type 11 passes a UTF-8 file path; all three
        // stores must yield the same two certificates.
        Pkcs7CertificateStore[] stores = {load(0, pem), load(0, resource("certs-der.p7b")),
            load(11, file.getPath().getBytes(StandardCharsets.UTF_8))};
        for (Pkcs7CertificateStore store : stores) {
            assertEquals(2, store.entries.size());
            for (int i = 0; i < 2; i++) {
                CertificateEntry entry = (CertificateEntry) store.entries.get(i);
                assertArrayEquals(jdk.get(i).getEncoded(), entry.certificate.getCertificate().getEncoded());
                // Entries are named by the subject in the form the JDK's getName returns.
                assertEquals(jdk.get(i).getSubjectX500Principal().getName(), entry.name);
            }

            // The pattern * selects the first certificate and records its subject in
            // selectedSubject.
            CertificateInfo first = store.findCertificate("*", null);
            assertEquals("O=Example,CN=Alpha Test", first.getSubject());
            assertEquals(first.getSubject(), store.selectedSubject);
            assertEquals("SHA256withECDSA", first.getSignatureAlgorithm());
            assertEquals("EC", first.getPublicKeyAlgorithm());
            assertEquals(256, first.getPublicKeyLength());
            assertEquals(0x84, first.getUsage());
            assertEquals(3, first.getVersion());
            // The serial number comes back as uppercase hex without leading zeros, as
            // BigInteger.toString(16) gives it.
            assertEquals(jdk.get(0).getSerialNumber().toString(16).toUpperCase(), first.getSerialNumber());
            assertEquals(jdk.get(0).getNotAfter(), first.getExpirationDate());
            // Thumbprints are uppercase hex of a digest over the DER bytes, the format the hex
            // helper produces.
            assertEquals(hex(MessageDigest.getInstance("SHA-256").digest(jdk.get(0).getEncoded())),
                    first.getThumbprintSHA256());
            // The store's text dump lists the SHA-1 thumbprint in the same format.
            assertTrue(store.certificateText.contains("Thumbprint SHA1: " + first.getThumbprintSHA1()));

            // A lower-case part of the name still finds Beta.
            CertificateInfo beta = store.findCertificate("beta", null);
            assertEquals("O=Example,CN=Beta Test", beta.getSubject());
            assertEquals(1024, beta.getPublicKeyLength());
            // A full subject matches regardless of case.
            assertEquals("O=Example,CN=Alpha Test",
                    store.findCertificate("o=example,cn=alpha test", null).getSubject());
            // When DER bytes are given, the lookup returns that certificate even though the name x
            // matches neither subject.
            assertEquals("O=Example,CN=Beta Test", store.findCertificate("x", jdk.get(1).getEncoded()).getSubject());
        }

        // The BER store holds a single certificate, Alpha's.
        Pkcs7CertificateStore ber = load(0, resource("signed-ber.p7"));
        assertEquals(1, ber.entries.size());
        assertArrayEquals(jdk.get(0).getEncoded(), ber.findCertificate("Alpha", null).getEncoded());
    }

    @Test
    void reportsBadStores() throws Exception {
        File missing = new File(dir, "none.p7b");
        // A path to a file that does not exist fails with 303.
        assertEquals(303, assertThrows(CertificateException.class,
                () -> load(11, missing.getPath().getBytes(StandardCharsets.UTF_8))).getCode());
        byte[] unterminated = "-----BEGIN PKCS7-----\nMIIB\n".getBytes(StandardCharsets.US_ASCII);
        // A PEM header with no end line fails with a message that starts with Cannot find.
        assertTrue(assertThrows(CertificateException.class, () -> load(0, unterminated)).getMessage()
                .startsWith("Cannot find"));
        // A bare certificate, which is not a PKCS#7 store, fails with 271.
        assertEquals(271, assertThrows(CertificateException.class, () -> load(0, resource("a.der"))).getCode());
        Pkcs7CertificateStore store = load(0, resource("certs.p7b"));
        // A subject that matches no entry fails with 272.
        assertEquals(272, assertThrows(CertificateException.class,
                () -> store.findCertificate("CN=Gamma", null)).getCode());
    }

    /**
     * Creates a store and loads it; the third argument is null in every call here.
     */
    private static Pkcs7CertificateStore load(int type, byte[] data) {
        Pkcs7CertificateStore store = new Pkcs7CertificateStore();
        store.load(type, data, null);
        return store;
    }

    /**
     * Two uppercase hex digits per byte, the format the thumbprint getters return.
     */
    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }
}
