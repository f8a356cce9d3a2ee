/*
 * Checks the project's ASN.1 readers and writers byte for byte against encodings made by the JDK
 * and against stored certificate and PKCS#12 files, in both directions. Most cases decode, assert
 * how many bytes were consumed, then write the value back and compare it with the source bytes, so
 * a codec that skips bytes or adds them fails either way. The last test feeds malformed input and
 * pins the error code each codec raises.
 */
package ZalriVia;

import static ZalriVia.Fixtures.hex;
import static ZalriVia.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.security.AlgorithmParameters;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import javax.crypto.spec.RC2ParameterSpec;
import org.junit.jupiter.api.Test;

/**
 * The ASN.1 codecs against the JDK's encodings and openssl's DER (a certificate and a PKCS#12 file).
 */
class Asn1Test {

    /**
     * Eight-byte initial vector shared by every RC2 case; both encoding and decoding are compared
     * against it.
     */
    private static final byte[] IV = hex("0102030405060708");

    @Test
    void rc2ParametersMatchTheJdk() throws Exception {
        // Each key size goes through the JDK's RC2 parameters first, so the expected bytes come
        // from the JDK and not from the code under test.
        for (int bits : new int[] {40, 64, 128}) {
            AlgorithmParameters jdk = AlgorithmParameters.getInstance("RC2");
            jdk.init(new RC2ParameterSpec(bits, IV));
            byte[] expected = jdk.getEncoded();

            Rc2Cipher params = new Rc2Cipher();
            params.setKeySize(bits);
            params.blockState.value = IV;
            Asn1Writer out = new Asn1Writer();
            params.encode(out);
            assertArrayEquals(expected, out.toByteArray(), bits + " bits");

            Rc2Cipher decoded = new Rc2Cipher();
            // decodeFrom returns how many bytes it consumed, which must be the whole encoding.
            assertEquals(expected.length, decoded.decodeFrom(expected, 0));
            assertEquals(bits, decoded.getKeySize());
            assertArrayEquals(IV, decoded.blockState.value);
        }
        // The 40-bit encoding spelled out: a 14-byte SEQUENCE holding the INTEGER 00a0 and the
        // 8-byte IV as an OCTET STRING; the leading 00 keeps the INTEGER positive because a0 has
        // its top bit set.
        assertArrayEquals(hex("300e020200a004080102030405060708"), encodeRc2(40));

        // A key size outside the mapping is refused when it is set, with code 223.
        AsnException e = assertThrows(AsnException.class, () -> new Rc2Cipher().setKeySize(56));
        assertEquals(223, e.getCode());
        Rc2Cipher odd = new Rc2Cipher();
        // A version byte of 0x64 decodes without complaint; only getKeySize, which turns it back
        // into bits, fails, again with 223.
        odd.decodeFrom(hex("300d02016404080102030405060708"), 0);
        assertEquals(223, assertThrows(AsnException.class, odd::getKeySize).getCode());
    }

    private static byte[] encodeRc2(int bits) {
        Rc2Cipher params = new Rc2Cipher();
        params.setKeySize(bits);
        params.blockState.value = IV;
        Asn1Writer out = new Asn1Writer();
        params.encode(out);
        return out.toByteArray();
    }

    @Test
    void certificateAndExtensionsRoundTrip() throws Exception {
        byte[] der = resource("a.der");
        X509Certificate jdk = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(der));

        CompositeFieldCodec certificate = new CompositeFieldCodec();
        // The codec must consume exactly the whole certificate.
        assertEquals(der.length, certificate.decode(der, 0));
        assertTrue(certificate.trailerCodec.complete);
        // 0x03 is the BIT STRING tag, which holds the signature that closes a certificate.
        assertEquals(0x03, certificate.trailerCodec.lastTag);
        EncodeBuffer out = new EncodeBuffer();
        certificate.writeTo(out);
        assertArrayEquals(der, out.toByteArray());
        EncodeBuffer tbs = new EncodeBuffer();
        // Encoding only the header codec gives the to-be-signed part, which must match what the
        // JDK extracts.
        certificate.headerCodec.encode(tbs);
        assertArrayEquals(jdk.getTBSCertificate(), tbs.toByteArray());

        // One SequenceCodec reused over the extensions: two without the critical flag, then two with it.
        Asn1Reader reader = new Asn1Reader(jdk.getTBSCertificate());
        // open steps inside the outer SEQUENCE, so each readBytes call returns the next field.
        reader.open();
        byte[] extensions = null;
        while (reader.hasMore()) {
            byte[] content = reader.readBytes();
            // 0xa3 is the context-specific constructed [3] tag that wraps the extensions; if it
            // appeared twice, the last one would win.
            if (reader.lastTag() == 0xa3) {
                extensions = content;
            }
        }
        Asn1Reader list = new Asn1Reader(extensions);
        list.open();
        SequenceCodec codec = new SequenceCodec();
        StringBuilder flags = new StringBuilder();
        while (list.hasMore()) {
            DerWriter whole = new DerWriter();
            // readBytes drops the tag and length, so each extension is rebuilt as a full SEQUENCE
            // before the codec decodes it.
            whole.writeElement(0x30, list.readBytes());
            byte[] extension = whole.toByteArray();
            assertEquals(extension.length, codec.decode(extension, 0));
            // isPresent reflects only the latest decode: the first two extensions carry no
            // critical BOOLEAN and the last two do.
            flags.append(codec.flagCodec.isPresent() ? 'C' : '-');
            Encoder again = new Encoder();
            codec.encode(again);
            assertArrayEquals(extension, again.toByteArray());
        }
        assertEquals("--CC", flags.toString());
        // After the loop the reused codec still holds the last extension: its OID bytes and the
        // DER TRUE byte ff.
        assertArrayEquals(hex("551d0f"), codec.versionCodec.content);
        assertArrayEquals(hex("ff"), codec.flagCodec.content);
    }

    @Test
    void certBagDecodesFromOpensslPkcs12AndFromBer() throws Exception {
        byte[] der = resource("a.der");
        byte[] p12 = resource("a.p12");
        byte[] bagOid = hex("060a2a864886f70d01091601");
        // The bag's SEQUENCE starts 4 bytes before its OID: tag 30, then 82 for a two-byte length,
        // then the two length bytes.
        int at = indexOf(p12, bagOid) - 4;
        // end adds the 4 header bytes to the big-endian length; with length bytes 03 10 it is at +
        // 4 + 784.
        int end = at + 4 + ((p12[at + 2] & 0xff) << 8 | (p12[at + 3] & 0xff));

        ContentTypeHandler bag = new ContentTypeHandler();
        // decode returns an absolute end offset, because it starts at at and not at 0.
        assertEquals(end, bag.decode(p12, at));
        assertEquals("1.2.840.113549.1.9.22.1", bag.contentType.oid);
        // The certificate sits in an OCTET STRING inside the explicit [0] content.
        assertArrayEquals(der, bag.content.inner.content);
        DerWriter out = new DerWriter();
        bag.encode(out);
        assertArrayEquals(Arrays.copyOfRange(p12, at, end), out.toByteArray());

        // The PFX version that opens the file is what ProtocolVersionWriter writes.
        ValueWriter version = new ValueWriter();
        new ProtocolVersionWriter().write(version);
        // Bytes 4 to 6 are the INTEGER that follows the file's 4-byte outer SEQUENCE header.
        assertArrayEquals(Arrays.copyOfRange(p12, 4, 7), version.toByteArray());

        // The same bag in BER: indefinite lengths closed by end-of-contents octets.
        DerWriter octets = new DerWriter();
        octets.writeElement(0x04, der);
        // 3080 and a080 open an indefinite-length SEQUENCE and an indefinite-length [0]; each 0000
        // closes one of them, and the trailing 0500 NULL lies outside the bag.
        byte[] ber = concat(hex("3080"), bagOid, hex("a080"), octets.toByteArray(), hex("0000 0000"), hex("0500"));
        ContentTypeHandler fromBer = new ContentTypeHandler();
        // The result is two bytes short of the input: decoding stops after the outer
        // end-of-contents octets and leaves the trailing NULL unread.
        assertEquals(ber.length - 2, fromBer.decode(ber, 0));
        assertTrue(fromBer.indefiniteLength);
        assertArrayEquals(der, fromBer.content.inner.content);

        // The same layout with a different content-type OID is refused with code 224.
        byte[] other = concat(hex("3080 0603 2a0304 a080"), octets.toByteArray(), hex("0000 0000"));
        assertEquals(224, assertThrows(DerException.class, () -> new ContentTypeHandler().decode(other, 0)).getCode());
    }

    @Test
    void nullValueAndMalformedElements() {
        NullValue value = new NullValue();
        assertEquals(2, value.decode(hex("0500"), 0));
        assertTrue(value.present);
        BerWriter out = new BerWriter();
        value.writeTo(out);
        assertArrayEquals(hex("0500"), out.toByteArray());
        // A NULL that claims one content byte is refused with 446.
        assertEquals(446, assertThrows(PacketException.class,
                () -> new NullValue().decode(hex("050100"), 0)).getCode());
        NullValue absent = new NullValue();
        // A different tag is not an error: nothing is consumed and the value stays absent, as for
        // an optional field.
        assertEquals(0, absent.decode(hex("0201ff"), 0));
        assertFalse(absent.present);

        // The SEQUENCE claims 10 content bytes, but only 2 follow.
        assertEquals(440, assertThrows(DerException.class, () -> new CompositeFieldCodec().decode(hex("300a0201"), 0))
                .getCode());
        // 04 is the primitive OCTET STRING tag, and BER allows the indefinite length 80 only on
        // constructed encodings.
        assertEquals(441, assertThrows(DerException.class, () -> new BerObject().decode(hex("04800000"), 0)).getCode());
        // An indefinite [0] holding a NULL and then a BOOLEAN reaches the end of the input with no
        // end-of-contents octets.
        assertEquals(443, assertThrows(DerException.class,
                () -> new TaggedWrapper().decode(hex("a080 0500 0101ff"), 0)).getCode());
    }

    /**
     * Scans left to right for the first match and fails the test outright if the pattern is
     * absent.
     */
    private static int indexOf(byte[] data, byte[] pattern) {
        for (int i = 0; i + pattern.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + pattern.length), pattern)) {
                return i;
            }
        }
        throw new AssertionError("pattern not found");
    }

    /**
     * Joins the parts, in the order given, into one array.
     */
    private static byte[] concat(byte[]... parts) {
        DerWriter all = new DerWriter();
        for (byte[] part : parts) {
            all.write(part);
        }
        return all.toByteArray();
    }
}
