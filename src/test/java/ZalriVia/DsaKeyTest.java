/*
 * Decodes two DSA private key files, one traditional DER and one PKCS#8 DER, with DsaKeyDecoder,
 * and checks the result against the JDK's own PKCS#8 decoding. It then signs and verifies with
 * SHA256withDSA. When the openssl command is available, signatures are also checked across the two
 * implementations in both directions. Malformed input is checked for the code or message of the
 * ExceptionUtil thrown.
 */
package ZalriVia;

import static ZalriVia.Fixtures.hex;
import static ZalriVia.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DSA private keys written by openssl (traditional and PKCS#8 DER), decoded into JCE keys that sign and verify.
 */
class DsaKeyTest {

    private static final byte[] DATA = "signed by a decoded key".getBytes(StandardCharsets.UTF_8);

    @TempDir
    File dir;

    @Test
    void importsKeysAndSigns() throws Exception {
        // The JDK's decoding of the PKCS#8 file is the reference for both files, so both encodings
        // must hold the same key.
        DSAPrivateKey expected = (DSAPrivateKey) KeyFactory.getInstance("DSA")
                .generatePrivate(new PKCS8EncodedKeySpec(resource("dsa-pkcs8.der")));
        for (String name : new String[] {"dsa-trad.der", "dsa-pkcs8.der"}) {
            DsaKeyDecoder key = new DsaKeyDecoder(resource(name), null);
            key.generateKeys(null);
            DSAPrivateKey privateKey = (DSAPrivateKey) key.getPrivateKey();
            DSAPublicKey publicKey = (DSAPublicKey) key.getPublicKey();
            assertEquals(expected.getX(), privateKey.getX(), name);
            assertEquals(expected.getParams().getP(), publicKey.getParams().getP());
            // The public value must equal g raised to the private x modulo p, computed here
            // independently of the decoder.
            assertEquals(expected.getParams().getG().modPow(expected.getX(), expected.getParams().getP()),
                    publicKey.getY());
            assertEquals(2, key.getKeyType());
            assertEquals(2048, key.getKeySize());

            // DSA signatures use a fresh random value each time, so the check is that the
            // signature verifies, not that its bytes match a fixed value.
            Signature signer = Signature.getInstance("SHA256withDSA");
            signer.initSign(privateKey);
            signer.update(DATA);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256withDSA");
            verifier.initVerify(publicKey);
            verifier.update(DATA);
            assertTrue(verifier.verify(signature));
            // Runs only when Fixtures.available reports the openssl version command usable.
            if (Fixtures.available("openssl", "version")) {
                crossCheckWithOpenssl(name, publicKey, signature);
            }
        }
    }

    /** openssl verifies our signature, and we verify one openssl made with the same key file. */
    private void crossCheckWithOpenssl(String name, DSAPublicKey publicKey, byte[] signature) throws Exception {
        Files.write(new File(dir, "key.der").toPath(), resource(name));
        Files.write(new File(dir, "data").toPath(), DATA);
        Files.write(new File(dir, "our.sig").toPath(), signature);
        // The public key reaches openssl as PEM: the X.509 encoding from getEncoded in MIME
        // Base64, with lines of at most 76 characters, between the PUBLIC KEY markers.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(publicKey.getEncoded())
                + "\n-----END PUBLIC KEY-----\n";
        Files.write(new File(dir, "pub.pem").toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        assertTrue(Fixtures.run(dir, "openssl", "dgst", "-sha256", "-verify", "pub.pem", "-signature", "our.sig",
                "data").contains("Verified OK"));

        // openssl signs the same data with the original DER key file, and its output is read back
        // from the temporary folder and verified here.
        Fixtures.run(dir, "openssl", "dgst", "-sha256", "-sign", "key.der", "-keyform", "DER", "-out", "their.sig",
                "data");
        Signature verifier = Signature.getInstance("SHA256withDSA");
        verifier.initVerify(publicKey);
        verifier.update(DATA);
        assertTrue(verifier.verify(Files.readAllBytes(new File(dir, "their.sig").toPath())));
    }

    @Test
    void rejectsOtherData() throws Exception {
        // Data that is not a DSA key and a truncated key both give code 280, while a sequence of
        // the wrong form gives the format message instead. Passing a password with the truncated
        // key does not change the code.
        ExceptionUtil notAKey = assertThrows(ExceptionUtil.class, () -> new DsaKeyDecoder(resource("a.der"), null));
        assertEquals(280, notAKey.getCode());
        ExceptionUtil wrongType = assertThrows(ExceptionUtil.class,
                () -> new DsaKeyDecoder(hex("3007 020100 0402 0102"), null));
        assertEquals("Unknown ASN.1 format for DSA key.", wrongType.getMessage());
        ExceptionUtil truncated = assertThrows(ExceptionUtil.class,
                () -> new DsaKeyDecoder(hex("3009 020100 020107 020102"), "pw"));
        assertEquals(280, truncated.getCode());
    }
}
