/*
 * Checks the hash, HMAC, MGF1 and PKCS#12 derivation classes against fixed expected outputs and
 * against java.security.MessageDigest. Each digest is checked in one call and also fed piecewise
 * through transformBlock and transformFinalBlock. The same digest object is reused for the
 * one-shot and the piecewise run, so each one-shot call must leave it reset for the next message.
 * Failure cases check which exception each entry point throws for null input, negative lengths and
 * unrecognised algorithm names.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** Hashes, HMAC, MGF1 and the PKCS#12 key derivation, on published vectors and the JDK. */
class CryptoHashTest {

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** The hash of message fed in pieces of the given size through the block-transform methods. */
    private static String chunked(HashAlgorithm hash, byte[] message, int piece) {
        // A piece goes through transformBlock only while strictly more than piece bytes remain, so
        // the final call gets the last 1 to piece bytes, or 0 for an empty message. For example,
        // 14 bytes in pieces of 7 give one block and a final 7, and 15 bytes give two blocks and a
        // final 1.
        int offset = 0;
        for (; message.length - offset > piece; offset += piece) {
            hash.transformBlock(message, offset, piece, null, 0);
        }
        hash.transformFinalBlock(message, offset, message.length - offset);
        return hex(hash.getHash());
    }

    @Test
    void shaDigestsMatchTheFipsVectorsOneShotAndChunked() {
        String m448 = "abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq";
        String m896 = "abcdefghbcdefghicdefghijdefghijkefghijklfghijklmghijklmnhijklmnoijklmnopjklmnopqklmnopqrlmnopqrsmnopq"
                + "rstnopqrstu";
        // SHA-256 is named as SHA-256, SHA256 and sha256, so the lookup must accept each spelling.
        // The 56-byte and 112-byte messages both need a second padding block, because SHA-1 and
        // SHA-256 add at least 9 bytes to a 64-byte block and SHA-384 adds 17 to a 128-byte block.
        String[][] vectors = {
            {"SHA1", "", "da39a3ee5e6b4b0d3255bfef95601890afd80709"},
            {"SHA1", "abc", "a9993e364706816aba3e25717850c26c9cd0d89d"},
            {"SHA1", m448, "84983e441c3bd26ebaae4aa1f95129e5e54670f1"},
            {"SHA-256", "", "e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855"},
            {"SHA256", "abc", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"},
            {"sha256", m448, "248d6a61d20638b8e5c026930c3e6039a33ce45964ff2167f6ecedd419db06c1"},
            {"SHA384", "", "38b060a751ac96384cd9327eb1b1e36a21fdb71114be07434c0cc7bf63f6e1da274edebfe76f65fbd51ad2f14898b95b"},
            {"SHA384", "abc", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7"},
            {"SHA384", m896, "09330c33f71147e83d192fc782cd1b4753111b173b3b05d22fa08086e3b0f712fcc7c71a557e2db966c3e9fa91746039"},
            {"MD5", "abc", "900150983cd24fb0d6963f7d28e17f72"},
        };
        for (String[] v : vectors) {
            DigestFactory digest = DigestFactory.create(v[0]);
            assertEquals(v[2], hex(digest.digest(ascii(v[1]))), v[0] + " " + v[1]);
            // The digest is ready for the next message at once, and pieces give the same hash.
            assertEquals(v[2], chunked(digest, ascii(v[1]), 7), v[0] + " in pieces");
        }

        // The three runs end the message in different ways. Pieces of 1000 leave a final call of
        // exactly 1000 bytes, pieces of 999 leave 1 byte after 1001 blocks, and pieces of 4096
        // leave 576 bytes after 244 blocks.
        byte[] million = new byte[1000000];
        java.util.Arrays.fill(million, (byte) 'a');
        assertEquals("34aa973cd4c4daa4f61eeb2bdbad27316534016f", chunked(HashAlgorithms.create("SHA1"), million, 1000));
        assertEquals("cdc76e5c9914fb9281a1c7e284d73e67f1809a48a497200e046d39ccc7112cd0",
                chunked(HashAlgorithms.create("SHA256"), million, 999));
        assertEquals("9d0e1809716474cb086e834e310a4a1ced149e9c00f248527972cec5704c2a5b07b8b3dc38ecc4ebae97ddd87f3d8985",
                chunked(HashAlgorithms.create("SHA384"), million, 4096));
    }

    @Test
    void everyLengthAcrossTheBlockBoundariesMatchesTheJdk() throws Exception {
        String[][] names = {{"SHA1", "SHA-1"}, {"SHA256", "SHA-256"}, {"SHA384", "SHA-384"}, {"SHA512", "SHA-512"}};
        // A fixed seed gives the same random messages on every run, so a failing length can be
        // reproduced.
        Random random = new Random(7);
        for (String[] name : names) {
            DigestFactory digest = DigestFactory.create(name[0]);
            java.security.MessageDigest jdk = java.security.MessageDigest.getInstance(name[1]);
            // getHashSize is compared with the JDK's byte length times 8, so it reports bits, for
            // example 32 × 8 = 256 for SHA-256.
            assertEquals(jdk.getDigestLength() * 8, HashAlgorithms.getHashSize(digest));
            // Lengths 0 to 300 pass every padding edge: 55 and 56 bytes for the 64-byte-block
            // hashes, 111 and 112 for SHA-384 and SHA-512, and several whole-block multiples.
            for (int length = 0; length <= 300; length++) {
                byte[] message = new byte[length];
                random.nextBytes(message);
                String expected = hex(jdk.digest(message));
                assertEquals(expected, hex(digest.digest(message)), name[0] + " length " + length);
                // The piece size 1 + length % 13 runs from 1 to 13 and changes with the length,
                // for example 8 for a 20-byte message, so pieces split blocks at many offsets.
                assertEquals(expected, chunked(digest, message, 1 + length % 13), name[0] + " pieces, " + length);
            }
        }
    }

    @Test
    void hmacMatchesRfc2202AndRfc4231() {
        // Each row gives a MAC name, spelled differently each time, and the length of a key filled
        // with 0x0b bytes. The message is always Hi There.
        String[][] vectors = {
            {"HMAC-MD5", "16", "9294727a3638bb1c13f48ef8158bfc9d"},
            {"hmacsha1", "20", "b617318655057264e28bc0b6fb378c8ef146be00"},
            {"HmacSHA256", "20", "b0344c61d8db38535ca8afceaf0bf12b881dc200c9833da726e9376c2e32cff7"},
        };
        for (String[] v : vectors) {
            CryptoMac mac = new DefaultProvider().getMac(v[0]);
            byte[] key = new byte[Integer.parseInt(v[1])];
            java.util.Arrays.fill(key, (byte) 0x0b);
            mac.setKey(key);
            assertEquals(v[2], hex(mac.digest(ascii("Hi There"))), v[0]);
            // The same text fed one byte at a time and finished with DigestUtil.finish must give
            // the same MAC. So digest has to keep the key and reset the running state.
            assertEquals(v[2], hex(DigestUtil.finish(feed(mac, "Hi There"))), v[0] + " again");
        }
        // Using a MAC before setKey fails with CryptoException, while an unknown MAC name already
        // fails in getMac.
        assertThrows(CryptoException.class, () -> new DefaultProvider().getMac("HmacSHA1").digest(ascii("x")));
        assertThrows(CryptoException.class, () -> new DefaultProvider().getMac("HmacMD4"));
    }

    /**
     * Pushes the text through transformBlock one byte per call, with no output buffer, and returns
     * the same digest unfinished for the caller to complete.
     */
    private static MessageDigest feed(MessageDigest digest, String text) {
        for (byte b : ascii(text)) {
            digest.transformBlock(new byte[] {b}, 0, 1, null, 0);
        }
        return digest;
    }

    @Test
    void mgf1MatchesThePublishedVectors() throws Exception {
        KeyDeriver mgf = new KeyDeriver();
        // With the same seed, a shorter request yields a prefix of a longer one, because both are
        // cut from the same hash-and-counter stream: 1ac907 starts 1ac9075cd4.
        assertEquals("1ac907", hex(mgf.deriveBytes(ascii("foo"), 3)));
        assertEquals("1ac9075cd4", hex(mgf.deriveBytes(ascii("foo"), 5)));
        assertEquals("bc0c655e01", hex(mgf.deriveBytes(ascii("bar"), 5)));
        // Fifty bytes need several hash outputs joined with a rising counter and the last one cut
        // short. Under SHA256 that is two 32-byte outputs, with 18 bytes taken from the second.
        assertEquals("bc0c655e016bc2931d85a2e675181adcef7f581f76df2739da74faac41627be2f7f415c89e983fd0ce80ced9878641cb4876",
                hex(mgf.deriveBytes(ascii("bar"), 50)));
        mgf.setAlgorithm("SHA256");
        assertEquals("382576a7841021cc28fc4c0948753fb8312090cea942ea4c4e735d10dc724b155f9f6069f289d61daca0cb814502ef04eae1",
                hex(mgf.deriveBytes(ascii("bar"), 50)));
        assertEquals(0, mgf.deriveBytes(ascii("bar"), 0).length);

        // A null seed and a negative length are refused with different exceptions, while a length
        // of zero, checked just above, yields an empty array.
        assertThrows(ArgumentNullException.class, () -> mgf.deriveBytes(null, 5));
        assertThrows(IndexOutOfBoundsException.class, () -> mgf.deriveBytes(ascii("bar"), -1));
        // setAlgorithm accepts an unknown name without complaint, and the DigestException only
        // comes when deriveBytes looks the hash up.
        mgf.setAlgorithm("SHA3");
        assertThrows(DigestException.class, () -> mgf.deriveBytes(ascii("bar"), 5));
    }

    @Test
    void pkcs12DerivationMatchesOpenssl() throws Exception {
        // Password, salt and algorithm are set separately, and each setter replaces the earlier
        // value. So one generator serves every vector below, with the iteration count and output
        // length passed per call.
        PbkdfGenerator kdf = new PbkdfGenerator();
        kdf.setPassword("smeg");
        kdf.setSalt(HexFormat.of().parseHex("0A58CF64530D823F"));
        // MD5 is the default; 40 bytes take three hash blocks.
        assertEquals("8e1241de59debdc98e8d189d6c51847a70fd1b0cc79a4e13d0042de3398b44cc41b6074d9410d7b3",
                hex(kdf.deriveKeyA(1, 40)));
        // SHA1 produces 20-byte outputs, so 24 bytes from deriveKeyA take two outputs, the second
        // one trimmed.
        kdf.setAlgorithm("SHA1");
        assertEquals("8aaae6297b6cb04642ab5b077851284eb7128f1a2a7fbca3", hex(kdf.deriveKeyA(1, 24)));
        assertEquals("79993dfe048d3b76", hex(kdf.deriveKeyB(1, 8)));
        assertEquals("9ba6ef317b8cb9f4760ab2fa2e51c066f0dce645", hex(kdf.deriveKeyC(1, 20)));
        kdf.setAlgorithm("SHA256");
        assertEquals("469e0a6907c9598d58e9611a2b3dceb1c8ae273415360bf8bf510e1ccecc8674", hex(kdf.deriveKeyA(3, 32)));
        // SHA-384 and SHA-512 work on 128-byte blocks.
        kdf.setAlgorithm("SHA384");
        assertEquals("84948eb3014f6e93997bebd4dc2320ab08dfb1fc70367536162e7483933ffa327bc9bf3a8137280e",
                hex(kdf.deriveKeyA(3, 40)));
        // Under SHA512, 70 bytes take two 64-byte outputs, the second trimmed to 6 bytes.
        kdf.setAlgorithm("SHA512");
        assertEquals("a379cd4266ac454d3422df08215bcd15f517739091a3c5c230e8a99d346deace20bdb958439ba2d1807b2d756bb0f60605a8"
                + "073b7b9b3155b1e0d5b0716c08848a84b288fa63", hex(kdf.deriveKeyB(2, 70)));

        // A second password and salt, with 1000 iterations, replace the first ones on the same
        // generator.
        kdf.setPassword("queeg");
        kdf.setSalt(HexFormat.of().parseHex("1682C0FC5B3F7EC5"));
        kdf.setAlgorithm("SHA1");
        assertEquals("483dd6e919d7de2e8e648ba8f862f3fbfbdc2bcb2c02957f", hex(kdf.deriveKeyA(1000, 24)));
        assertEquals("9d461d1b00355c50", hex(kdf.deriveKeyB(1000, 8)));
    }

    @Test
    void nullInputAndUnknownNamesAreReported() {
        // A null input array is refused even when the count is 0. A null name reaches
        // HashAlgorithms.create as a DigestException, which the assertion accepts in place of any
        // other exception type.
        assertThrows(ArgumentNullException.class, () -> new Sha1Digest().transformBlock(null, 0, 0, null, 0));
        assertThrows(ArgumentNullException.class, () -> new Sha256Digest().digest(null));
        assertThrows(DigestException.class, () -> DigestFactory.create("MD4"));
        assertThrows(DigestException.class, () -> HashAlgorithms.create(null));
        // DefaultProvider.getDigest with the hyphenated JDK name gives the same bytes as
        // constructing Sha1Digest directly.
        assertArrayEquals(new Sha1Digest().digest(ascii("abc")), new DefaultProvider().getDigest("SHA-1").digest(ascii("abc")));
    }
}
