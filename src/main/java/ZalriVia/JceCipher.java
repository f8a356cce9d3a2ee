/*
 * Adapts a JCE cipher to the library's BlockCipher. The constructor asks the provider once for the
 * block size. Each encryptor or decryptor then builds a fresh javax.crypto.Cipher from the mode,
 * padding, feedback size, key and IV current at that moment, and wraps it as a CipherEngine. Mode
 * and padding are numeric codes that are turned into a JCE transformation name only in create, so
 * they can change between two creations.
 */
package ZalriVia;

import java.security.Provider;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A symmetric algorithm of a JCE provider ("AES", "DESede", "Blowfish", "RC2", "ARCFOUR"...), run by
 * javax.crypto.Cipher in the mode and padding set on it: CBC, ECB, OFB or CFB (CFB-8 when feedbackSize is 8), and
 * None, PKCS7 or ISO 10126. A stream cipher (block size 0) takes neither.
 */
class JceCipher extends BlockCipher {

    private final String algorithm;
    private final Provider provider;

    /**
     * @throws CryptoException if the provider has no such cipher
     */
    JceCipher(String algorithm, Provider provider) {
        this.algorithm = algorithm;
        this.provider = provider;
        try {
            // getBlockSize counts bytes, so AES reports 16 and this stores 128 bits. A stream
            // cipher reports 0, which later makes create skip the mode, the padding and the IV.
            blockSize = Cipher.getInstance(algorithm, provider).getBlockSize() * 8;
        } catch (Exception e) {
            throw new CryptoException("Unsupported cipher: " + algorithm + ".", e);
        }
        // The defaults are full-block feedback, mode 1 (CBC) and padding 2 (PKCS5Padding), as
        // create maps them.
        feedbackSize = blockSize;
        mode = 1;
        padding = 2;
    }

    @Override
    public void generateKey() throws CryptoException {
        try {
            setKey(KeyGenerator.getInstance(algorithm, provider).generateKey().getEncoded());
        } catch (CryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoException("Could not generate a " + algorithm + " key.", e);
        }
    }

    @Override
    public void generateIv() throws CryptoException {
        // One block of random bytes, e.g. 16 for AES. A stream cipher's blockSize of 0 asks for
        // zero bytes.
        setIv(SecureRandoms.randomBytes(blockSize / 8));
    }

    @Override
    public CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return create(Cipher.ENCRYPT_MODE, key, iv);
    }

    @Override
    public CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return create(Cipher.DECRYPT_MODE, key, iv);
    }

    /** A transform in the direction given; a null IV is a zero IV. */
    private CipherEngine create(int direction, byte[] key, byte[] iv) {
        String transformation = algorithm;
        if (blockSize > 0) {
            // Mode codes 1 to 4 index this array. feedbackSize 8 picks CFB8, so AES with mode 4
            // and feedbackSize 8 becomes "AES/CFB8/...".
            String[] modes = {"CBC", "ECB", "OFB", feedbackSize == 8 ? "CFB8" : "CFB"};
            // Padding codes 3 and 4 have no JCE name here. They fail the check below, as do codes
            // outside 1 to 5. With the defaults, AES becomes "AES/CBC/PKCS5Padding".
            String[] paddings = {"NoPadding", "PKCS5Padding", null, null, "ISO10126Padding"};
            if (mode < 1 || mode > 4 || padding < 1 || padding > 5 || paddings[padding - 1] == null) {
                throw new CryptoException("Unsupported cipher mode " + mode + " or padding " + padding + ".");
            }
            transformation += "/" + modes[mode - 1] + "/" + paddings[padding - 1];
        }
        try {
            final Cipher cipher = Cipher.getInstance(transformation, provider);
            SecretKeySpec spec = new SecretKeySpec(key, algorithm);
            // ECB (mode 2) and stream ciphers are initialised without any IV. The other modes get
            // iv, or a zero-filled block when iv is null.
            if (blockSize == 0 || mode == 2) {
                cipher.init(direction, spec);
            } else {
                cipher.init(direction, spec, new IvParameterSpec(iv == null ? new byte[blockSize / 8] : iv));
            }
            return new CipherEngine() {
                @Override
                public int update(byte[] input, int offset, int length, byte[] output, int outputOffset)
                        throws Exception {
                    return cipher.update(input, offset, length, output, outputOffset);
                }

                @Override
                public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
                    return cipher.doFinal(input, offset, length);
                }

                @Override
                public int getBlockSize() {
                    // Never less than 1, because a stream cipher's Cipher reports a block size of
                    // 0.
                    return Math.max(1, cipher.getBlockSize());
                }
            };
        } catch (Exception e) {
            throw new CryptoException("Could not create the " + algorithm + " transform: " + DerException.describe(e), e);
        }
    }
}
