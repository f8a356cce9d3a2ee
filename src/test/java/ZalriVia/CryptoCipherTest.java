/*
 * Checks the library's symmetric cipher code against the JDK's ciphers and fixed test vectors.
 * AesEncryptor and AesDecryptor plug the JDK's single-block AES into the library's mode classes,
 * so the modes, paddings and feedback come from the library and only the block transform from the
 * JDK. Each result is cross-checked in both directions, with each side decrypting the other's
 * output. throughStream feeds data to a cipher output stream in growing pieces to exercise
 * buffering across block boundaries. Later tests cover rejected keys, IVs, lengths and padding,
 * and switching the global crypto provider by name, with a finally block restoring it.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

/**
 * The block modes and paddings (AES under the library's mode code, RC2, TEA/XXTEA),
 * the cipher output stream, the errors, and the choice of provider; checked against the JDK and published vectors.
 */
class CryptoCipherTest {

    /**
     * A fixed seed makes every key, IV and message the same on each run, so failures can be
     * reproduced.
     */
    private static final Random RANDOM = new Random(11);

    private static String hex(byte[] b) {
        return HexFormat.of().formatHex(b);
    }

    private static byte[] unhex(String s) {
        return HexFormat.of().parseHex(s);
    }

    private static byte[] random(int length) {
        byte[] b = new byte[length];
        RANDOM.nextBytes(b);
        return b;
    }

    /** The JDK's AES block cipher, one block at a time, in the given direction. */
    private static Cipher aesCore(byte[] key, boolean encrypt) throws Exception {
        // ECB with no padding is a bare block transform, which the mode classes call once per
        // block.
        Cipher core = Cipher.getInstance("AES/ECB/NoPadding");
        core.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return core;
    }

    /** AES decrypting under the library's mode code; feedback 1 is CFB-8. */
    static final class AesDecryptor extends BlockCipherMode {
        private final Cipher core;

        AesDecryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) throws Exception {
            super(key, mode, padding, 16, 16);
            // Set after the superclass constructor and before setIv, so the IV setup already sees
            // the feedback size.
            feedbackSize = feedback;
            // Modes 3 and 4 (OFB and CFB in the case table) run the block cipher forward even when
            // decrypting, because it only produces the keystream.
            core = aesCore(key, mode == 3 || mode == 4);
            setIv(iv);
        }

        @Override
        protected void processBlock() throws Exception {
            // Transforms the inherited buffer in place, one block of blockSize bytes; the base
            // class decides per mode whether the buffer holds data or the feedback register.
            core.update(buffer, 0, blockSize, buffer, 0);
        }
    }

    /** AES encrypting under the library's mode code; feedback 1 is CFB-8. */
    static final class AesEncryptor extends BlockEncryptMode {
        private final Cipher core;

        AesEncryptor(byte[] key, byte[] iv, int mode, int padding, int feedback) throws Exception {
            super(key, mode, padding, 16, 16);
            feedbackSize = feedback;
            // Every mode encrypts with the forward block cipher.
            core = aesCore(key, true);
            setIv(iv);
        }

        @Override
        protected void processBlock() throws Exception {
            core.update(buffer, 0, blockSize, buffer, 0);
        }
    }

    /** The stream SharePoint's decrypting download is built as: a cipher output stream over a transform. */
    static final class TransformStream extends CipherOutputStreamBase {
        TransformStream(OutputStream out, CipherEngine transform) {
            super(out);
            // Sets the inherited cipher field, so bytes written to the stream go through transform
            // before they reach sink.
            cipher = new CipherPipe(sink, transform);
        }
    }

    private static byte[] jdk(String transformation, int direction, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The algorithm is the text before the first slash, e.g. "AES" from
        // "AES/CBC/PKCS5Padding".
        String algorithm = transformation.substring(0, transformation.indexOf('/'));
        // ECB callers pass no IV, because the JDK rejects an IV for ECB.
        if (iv == null) {
            cipher.init(direction, new SecretKeySpec(key, algorithm));
        } else {
            cipher.init(direction, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** Writes data to the stream in pieces of 1, 2, 3... bytes and returns what came out. */
    private static byte[] throughStream(CipherEngine transform, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformStream stream = new TransformStream(out, transform);
        int offset = 0;
        // Piece sizes grow by one: 37 bytes go as 1+2+...+8 = 36 and then 1, so writes seldom
        // align with a block.
        for (int piece = 1; offset < data.length; piece++) {
            int length = Math.min(piece, data.length - offset);
            stream.write(data, offset, length);
            offset += length;
        }
        // Close flushes the final block and any padding, so the output is read only afterwards.
        stream.close();
        return out.toByteArray();
    }

    @Test
    void aesThroughTheModeCodeMatchesTheJdkInEveryModeAndPadding() throws Exception {
        // mode, padding, CFB feedback in bytes, the JDK's transformation
        Object[][] cases = {
            {1, 2, 16, "AES/CBC/PKCS5Padding"}, {1, 1, 16, "AES/CBC/NoPadding"},
            {1, 5, 16, "AES/CBC/ISO10126Padding"}, {2, 2, 16, "AES/ECB/PKCS5Padding"},
            {2, 1, 16, "AES/ECB/NoPadding"}, {3, 1, 16, "AES/OFB/NoPadding"},
            {4, 1, 16, "AES/CFB/NoPadding"}, {4, 1, 1, "AES/CFB8/NoPadding"},
        };
        byte[] key = random(16);
        byte[] iv = random(16);
        for (Object[] c : cases) {
            int mode = (Integer) c[0];
            int padding = (Integer) c[1];
            int feedback = (Integer) c[2];
            String transformation = (String) c[3];
            for (int length : new int[] {0, 1, 15, 16, 33, 64, 100}) {
                // Without padding, CBC and ECB take only whole blocks, so only lengths 0, 16 and
                // 64 run for them; OFB and CFB (mode 3 and up) take every length.
                if (padding == 1 && mode < 3 && length % 16 != 0) {
                    continue;
                }
                String label = transformation + ", " + length + " bytes";
                byte[] plain = random(length);
                byte[] expected = jdk(transformation, Cipher.ENCRYPT_MODE, key, mode == 2 ? null : iv, plain);
                byte[] encrypted = new AesEncryptor(key, iv, mode, padding, feedback).doFinal(plain, 0, length);
                // ISO 10126 pads with random bytes, so the two ciphertexts differ and are checked
                // only by decrypting them.
                if (padding != 5) {
                    assertEquals(hex(expected), hex(encrypted), label);
                }
                // The library decrypts the JDK's ciphertext, and the JDK decrypts the library's.
                assertEquals(hex(plain), hex(new AesDecryptor(key, iv, mode, padding, feedback)
                        .doFinal(expected, 0, expected.length)), label);
                assertEquals(hex(plain), hex(jdk(transformation, Cipher.DECRYPT_MODE, key, mode == 2 ? null : iv,
                        encrypted)), label + ", JDK decrypting");
            }
        }
        // Zeros and ANSI X9.23 (the JDK has neither): the pad bytes and their removal.
        byte[] plain = unhex("0102030405");
        // Zero padding turns 5 bytes into one 16-byte block with 11 zero bytes; raw JDK decryption
        // shows the pad, and the library's decryptor strips it.
        byte[] zeros = new AesEncryptor(key, iv, 1, 3, 16).doFinal(plain, 0, 5);
        assertEquals("0102030405" + "00".repeat(11), hex(jdk("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, iv, zeros)));
        assertEquals("0102030405", hex(new AesDecryptor(key, iv, 1, 3, 16).doFinal(zeros, 0, 16)));
        // X9.23 fills with zeros and ends with the pad count, here 0x0b = 11.
        byte[] ansi = new AesEncryptor(key, iv, 1, 4, 16).doFinal(plain, 0, 5);
        assertEquals("0102030405" + "00".repeat(10) + "0b", hex(jdk("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, key, iv, ansi)));
        assertEquals("0102030405", hex(new AesDecryptor(key, iv, 1, 4, 16).doFinal(ansi, 0, 16)));
    }

    @Test
    void ciphertextStealingMatchesRfc3962AndCbcWithTheLastBlocksSwapped() throws Exception {
        // The key is 16 ASCII bytes and the IV is all zero, as in RFC 3962.
        byte[] key = "chicken teriyaki".getBytes("US-ASCII");
        byte[] iv = new byte[16];
        byte[] plain = "I would like the General Gau's Chicken, please, and wonton soup.".getBytes("US-ASCII");
        assertEquals("c6353568f2bf8cb4d8a580362da7ff7f97", hex(new AesEncryptor(key, iv, 5, 1, 16).doFinal(plain, 0, 17)));
        for (int length : new int[] {17, 31, 32, 47, 48, 64}) {
            // The reference zero-fills to whole blocks, CBC-encrypts, then swaps the last two
            // blocks and truncates. For length 17, the 32-byte result gives its second block
            // first, then the first byte of its first block.
            byte[] zeroFilled = Arrays.copyOf(Arrays.copyOf(plain, length), (length + 15) / 16 * 16);
            byte[] padded = jdk("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, zeroFilled);
            int last = padded.length - 16;
            byte[] expected = new byte[length];
            System.arraycopy(padded, 0, expected, 0, last - 16);
            System.arraycopy(padded, last, expected, last - 16, 16);
            System.arraycopy(padded, last - 16, expected, last, length - last);
            assertEquals(hex(expected), hex(new AesEncryptor(key, iv, 5, 1, 16).doFinal(plain, 0, length)), "length " + length);
            assertEquals(hex(Arrays.copyOf(plain, length)), hex(new AesDecryptor(key, iv, 5, 1, 16)
                    .doFinal(expected, 0, length)), "length " + length);
        }
    }

    @Test
    void rc2ThroughRc2ParamFactoryMatchesTheJdkAndRfc2268() throws Exception {
        Rc2ParamFactory rc2 = new Rc2ParamFactory();
        // 128 bits uses a generated key; 40 and 64 bits set shorter keys, and the JDK gets the
        // same count as its effective key size.
        for (int bits : new int[] {128, 40, 64}) {
            if (bits == 128) {
                rc2.generateKey();
            } else {
                rc2.setKey(random(bits / 8));
            }
            rc2.generateIv();
            byte[] key = rc2.getKey();
            byte[] iv = rc2.getIv();
            byte[] plain = random(37);
            Cipher jdk = Cipher.getInstance("RC2/CBC/PKCS5Padding");
            jdk.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(bits, iv));
            byte[] expected = jdk.doFinal(plain);
            // Padding 2 (PKCS5 in the AES cases) is set before creating the transforms, to match
            // the JDK's padding.
            rc2.padding = 2;
            assertEquals(hex(expected), hex(rc2.createEncryptor(key, iv).doFinal(plain, 0, plain.length)), bits + " bits");
            assertEquals(hex(plain), hex(rc2.createDecryptor(key, iv).doFinal(expected, 0, expected.length)), bits + " bits");
        }
        // RFC 2268 section 5, where the effective key size equals the key's; ECB, no padding.
        String[][] vectors = {
            {"ffffffffffffffff", "ffffffffffffffff", "278b27e42e2f0d49"},
            {"3000000000000000", "1000000000000001", "30649edf9be7d2c2"},
            {"88bca90e90875a7f0f79c384627bafb2", "0000000000000000", "2269552ab0f85ca6"},
        };
        for (String[] v : vectors) {
            // ECB (mode 2) without padding (1), so no IV is passed.
            assertEquals(v[2], hex(new Rc2Encryptor(unhex(v[0]), null, 2, 1).doFinal(unhex(v[1]), 0, 8)));
            assertEquals(v[1], hex(new Rc2Decryptor(unhex(v[0]), null, 2, 1).doFinal(unhex(v[2]), 0, 8)));
        }
    }

    @Test
    void teaAndXxteaMatchTheReferenceVectors() throws Exception {
        int[] k = new int[4];
        // Loads the 16 key bytes into the four-int schedule; encrypt and decrypt then work in
        // place on the byte array.
        XteaCipher.loadKey(new byte[16], k);
        byte[] block = new byte[8];
        XteaCipher.encrypt(block, k);
        assertEquals("053704ab575d8c80", hex(block));
        XteaCipher.decrypt(block, k);
        assertEquals("0000000000000000", hex(block));

        byte[] key = unhex("000102030405060708090a0b0c0d0e0f");
        XteaCipher.loadKey(key, k);
        String[][] vectors = {
            {"0000000000000000", "93effe61e8acd400"},
            {"0102030405060708", "6b5ce93cebd47fab"},
            {"000102030405060708090a0b0c0d0e0f1011121314151617", "25759f229f68e9a47c01fd1ada1510df1b0a48593434959d"},
        };
        for (String[] v : vectors) {
            byte[] data = unhex(v[0]);
            XteaCipher.encrypt(data, k);
            assertEquals(v[1], hex(data));
            // Each vector must round-trip back to its input in place, including the 24-byte one.
            XteaCipher.decrypt(data, k);
            assertEquals(v[0], hex(data));
        }
        // The whole message as one XXTEA block.
        byte[] plain24 = unhex(vectors[2][0]);
        // Must equal the in-place XteaCipher output for the same 24 bytes.
        byte[] oneShot = new CbcEncryptor(key, null, 1, 1, 0).doFinal(plain24, 0, 24);
        assertEquals(vectors[2][1], hex(oneShot));
        assertEquals(vectors[2][0], hex(new CbcDecryptor(key, null, 1, 1, 0).doFinal(oneShot, 0, 24)));

        // TEA through CbcCipherSpec: 64-bit blocks, CBC by default. With the IV equal to the first plain block,
        // and the second equal to the first cipher block, both blocks encrypt zero.
        CbcCipherSpec tea = new CbcCipherSpec();
        byte[] iv = unhex("0102030405060708");
        byte[] plain = unhex("0102030405060708" + "93effe61e8acd400");
        // Both output blocks equal the first vector's output under this key, as the comment above
        // explains.
        assertEquals("93effe61e8acd400" + "93effe61e8acd400", hex(tea.createEncryptor(key, iv).doFinal(plain, 0, 16)));
        assertEquals(hex(plain), hex(tea.createDecryptor(key, iv).doFinal(unhex("93effe61e8acd40093effe61e8acd400"), 0, 16)));
        // With padding 2 and 8-byte blocks, 45 bytes pad to 48.
        tea.padding = 2;
        tea.generateKey();
        tea.generateIv();
        byte[] message = random(45);
        byte[] encrypted = tea.createEncryptor(tea.getKey(), tea.getIv()).doFinal(message, 0, 45);
        assertEquals(48, encrypted.length);
        assertArrayEquals(message, tea.createDecryptor(tea.getKey(), tea.getIv()).doFinal(encrypted, 0, 48));
    }

    @Test
    void theCipherOutputStreamTakesOddSizedWrites() throws Exception {
        byte[] key = random(16);
        byte[] iv = random(16);
        byte[] plain = random(1000);
        byte[] expected = jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, key, iv, plain);
        // 1000 bytes of CBC with PKCS5 padding come out as 1008, all through odd-sized writes.
        assertEquals(hex(expected), hex(throughStream(new AesEncryptor(key, iv, 1, 2, 16), plain)));
        assertEquals(hex(plain), hex(throughStream(new AesDecryptor(key, iv, 1, 2, 16), expected)));
        byte[] cfb8 = jdk("AES/CFB8/NoPadding", Cipher.ENCRYPT_MODE, key, iv, plain);
        // Feedback 1 is CFB-8, so the decryptor works byte by byte.
        assertEquals(hex(plain), hex(throughStream(new AesDecryptor(key, iv, 4, 1, 1), cfb8)));
        // Ciphertext stealing and one-shot XXTEA need the whole message: the stream keeps it to the end.
        byte[] cts = new AesEncryptor(key, iv, 5, 1, 16).doFinal(plain, 0, 999);
        assertEquals(hex(Arrays.copyOf(plain, 999)), hex(throughStream(new AesDecryptor(key, iv, 5, 1, 16), cts)));
        assertEquals(hex(new CbcEncryptor(key, null, 1, 1, 0).doFinal(plain, 0, 1000)),
                hex(throughStream(new CbcEncryptor(key, null, 1, 1, 0), plain)));
        // A JCE transform, which holds bytes back itself.
        CryptoProvider jce = new JceProvider("SunJCE");
        // The JCE decryptor is given the CBC/PKCS5 ciphertext and must undo it.
        assertEquals(hex(plain), hex(throughStream(jce.getCipher("AES").createDecryptor(key, iv), expected)));

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // The base stream with no cipher set passes bytes unchanged, whether written as an array
        // or as a single byte; after close, write throws.
        CipherOutputStreamBase plainStream = new CipherOutputStreamBase(raw);
        plainStream.write(plain, 0, 10);
        plainStream.write(plain[10]);
        plainStream.close();
        assertEquals(hex(Arrays.copyOf(plain, 11)), hex(raw.toByteArray()));
        assertThrows(IOException.class, () -> plainStream.write(1));
    }

    @Test
    void wrongPaddingKeySizesAndLengthsAreReported() throws Exception {
        byte[] key = random(16);
        byte[] iv = random(16);
        // A last byte of 0x80 is no PKCS7 pad count; neither is 0 nor 17.
        for (String last : new String[] {"80", "00", "11"}) {
            byte[] block = unhex("00".repeat(15) + last);
            // Encrypting without padding lets the chosen last byte reach the decryptor as the pad
            // count.
            byte[] encrypted = new AesEncryptor(key, iv, 1, 1, 16).doFinal(block, 0, 16);
            assertThrows(CryptoException.class, () -> new AesDecryptor(key, iv, 1, 2, 16).doFinal(encrypted, 0, 16), last);
        }
        CryptoException e = assertThrows(CryptoException.class, () -> throughStream(new AesDecryptor(key, iv, 1, 2, 16),
                new byte[16]));
        // Fed through the stream, the padding failure is reported with a message starting "Invalid
        // padding".
        assertTrue(e.getMessage().startsWith("Invalid padding"), e.getMessage());

        Rc2ParamFactory rc2 = new Rc2ParamFactory();
        // RC2 rejects 4- and 17-byte keys and a 16-byte IV; the other lines reject an 8-byte key
        // for CbcCipherSpec, CbcEncryptor/CbcDecryptor with last argument 48 or 64, an 8-byte AES
        // IV and mode 6.
        assertThrows(CryptoException.class, () -> rc2.setKey(new byte[4]));
        assertThrows(CryptoException.class, () -> rc2.setKey(new byte[17]));
        assertThrows(CryptoException.class, () -> rc2.setIv(new byte[16]));
        assertThrows(CryptoException.class, () -> new CbcCipherSpec().setKey(new byte[8]));
        assertThrows(CryptoException.class, () -> new CbcDecryptor(new byte[8], null, 1, 1, 64));
        assertThrows(CryptoException.class, () -> new CbcEncryptor(key, null, 1, 1, 48));
        assertThrows(CryptoException.class, () -> new Rc2Encryptor(new byte[4], null, 1, 2));
        assertThrows(CryptoException.class, () -> new AesEncryptor(key, new byte[8], 1, 2, 16));
        assertThrows(CryptoException.class, () -> new AesEncryptor(key, iv, 6, 2, 16));

        // Unpadded CBC rejects 15 bytes in doFinal and update, stealing rejects a single 16-byte
        // block, and the one-shot cipher rejects 6 bytes.
        assertThrows(CryptoException.class, () -> new AesEncryptor(key, iv, 1, 1, 16).doFinal(new byte[15], 0, 15));
        assertThrows(Exception.class, () -> new AesDecryptor(key, iv, 1, 1, 16).doFinal(new byte[15], 0, 15));
        assertThrows(CryptoException.class, () -> new AesEncryptor(key, iv, 5, 1, 16).doFinal(new byte[16], 0, 16));
        assertThrows(CryptoException.class, () -> new AesEncryptor(key, iv, 1, 1, 16).update(new byte[15], 0, 15,
                new byte[15], 0));
        assertThrows(CryptoException.class, () -> new CbcEncryptor(key, null, 1, 1, 0).doFinal(new byte[6], 0, 6));
    }

    @Test
    void theProviderIsChosenByName() throws Exception {
        try {
            // The default provider accepts several spellings of digest and MAC names and offers
            // tea and RC2 but not AES, so asking it for AES throws.
            CryptoProvider provider = CryptoProvider.getProvider();
            assertEquals(CryptoProvider.DEFAULT_NAME, provider.getName());
            assertTrue(provider.isSupportedDigest("SHA-384"));
            assertTrue(provider.isSupportedMac("hmac_sha512"));
            assertTrue(provider.isSupportedCipher("tea"));
            assertFalse(provider.isSupportedCipher("AES"));
            assertTrue(provider.getCipher("RC2") instanceof Rc2ParamFactory);
            assertThrows(CryptoException.class, () -> provider.getCipher("AES"));

            // Under SunJCE, the lowercase name "aes" is accepted, and its transforms match the
            // JDK's CBC with PKCS5 padding.
            CryptoProvider.setProvider("SunJCE");
            CryptoProvider jce = CryptoProvider.getProvider();
            assertEquals("SunJCE", jce.getName());
            assertTrue(jce.isSupportedMac("HMAC-SHA256"));
            assertFalse(jce.isSupportedDigest("SHA1"));
            BlockCipher aes = jce.getCipher("aes");
            aes.generateKey();
            aes.generateIv();
            byte[] plain = random(40);
            byte[] encrypted = aes.createEncryptor(aes.getKey(), aes.getIv()).doFinal(plain, 0, 40);
            assertArrayEquals(jdk("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, aes.getKey(), aes.getIv(), plain), encrypted);

            // The SUN provider supplies SHA-1 (checked with the "abc" vector), SHA1PRNG and DSA
            // key pairs.
            CryptoProvider.setProvider("SUN");
            assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d",
                    hex(CryptoProvider.getProvider().getDigest("SHA1").digest("abc".getBytes("US-ASCII"))));
            int draw = CryptoProvider.getProvider().getSecureRandom("SHA1PRNG").nextInt(8);
            assertTrue(draw >= 0 && draw < 8);
            KeyPairGeneratorSpec dsa = CryptoProvider.getProvider().getKeyPairGenerator("DSA");
            dsa.initialize(1024);
            assertEquals("DSA", dsa.generateKeyPair().getPublic().getAlgorithm());

            CryptoProvider.setProvider(CryptoProvider.DEFAULT_NAME);
            assertTrue(CryptoProvider.getProvider() instanceof DefaultProvider);
            // An unknown name throws CertificateException 202 and leaves the current provider in
            // place.
            CertificateException error = assertThrows(CertificateException.class,
                    () -> CryptoProvider.setProvider("NoSuchProvider"));
            assertEquals(202, error.getCode());
            assertTrue(CryptoProvider.getProvider() instanceof DefaultProvider);
        } finally {
            // Runs even when an assertion fails.
            CryptoProvider.setProvider("");
        }
    }
}
