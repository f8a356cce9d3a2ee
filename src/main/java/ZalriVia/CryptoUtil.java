package ZalriVia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;

/**
 * The crypto the SSH transport calls, by SSH's names, over the library's digests, MACs and ciphers
 * and the JDK's signatures: ssh-rsa signatures are RSASSA-PKCS1-v1_5, ssh-dss signatures the 40
 * bytes r and s (RFC 4253 section 6.6).
 */
class CryptoUtil {

    private CryptoUtil() {
    }

    /** A hash by name ("SHA1", "SHA256"...), as {@link DigestFactory#create(String)} names them. */
    static MessageDigest getDigest(String name) {
        return DigestFactory.create(name);
    }

    /** An HMAC by the SSH transport's name: "hmacsha1", "hmacmd5", "hmacsha256", "hmacsha512". */
    static CryptoMac getMac(String name) {
        // Drops "hmac" and upper-cases the rest: "hmacsha256" gives "HmacSHA256".
        return CryptoMac.create("Hmac" + name.substring(4).toUpperCase(), null);
    }

    static void initMac(CryptoMac mac, byte[] key) {
        mac.setKey(key);
    }

    /** The MAC size in bits. */
    static int getMacLength(CryptoMac mac) {
        return mac.getDigestSize();
    }

    /** The MAC of the message the last transformFinalBlock finished. */
    static byte[] finishMac(CryptoMac mac) {
        return mac.getHash();
    }

    /**
     * A cipher by its SSH name, with or without the mode: "aes128", "aes256-cbc", "3des-cbc",
     * "blowfish-cbc", "arcfour", "arcfour128", "arcfour256"...
     *
     * @throws CryptoException for another name.
     */
    static BlockCipher getCipher(String name) {
        String algorithm;
        // Only the prefix counts. Any mode suffix is ignored here and set by setCipherMode, and
        // "arcfour128" and "arcfour256" both give ARCFOUR.
        if (name.startsWith("aes")) {
            algorithm = "AES";
        } else if (name.startsWith("3des")) {
            algorithm = "DESede";
        } else if (name.startsWith("blowfish")) {
            algorithm = "Blowfish";
        } else if (name.startsWith("arcfour")) {
            algorithm = "ARCFOUR";
        } else {
            throw new CryptoException("Unsupported cipher: " + name + ".");
        }
        try {
            // getInstance only finds a provider; it throws when none has the algorithm, and that
            // failure becomes a CryptoException.
            return new JceCipher(algorithm, Cipher.getInstance(algorithm).getProvider());
        } catch (Exception e) {
            throw new CryptoException("Unsupported cipher: " + name + ".", e);
        }
    }

    /** The mode of the transforms the cipher creates: 1 CBC, 2 ECB. */
    static void setCipherMode(BlockCipher cipher, int mode) {
        cipher.mode = mode;
    }

    /** The padding of the transforms the cipher creates: 1 none. */
    static void setPaddingMode(BlockCipher cipher, int padding) {
        cipher.padding = padding;
    }

    /** The unit SSH packets are padded to: the cipher's block size, at least 8 (RFC 4253 section 6). */
    static int getBlockSize(CipherEngine engine) {
        // A block size of 1 gives 8; AES's 16 stays 16.
        return Math.max(8, engine.getBlockSize());
    }

    static byte[] randomBytes(int count) {
        return SecureRandoms.randomBytes(count);
    }

    static void fillRandom(byte[] buffer, int offset, int length) {
        System.arraycopy(randomBytes(length), 0, buffer, offset, length);
    }

    /**
     * Signs data with the private key of the parameters.
     *
     * @param keyParams an {@link RsaKeyParams} or a {@link DsaKeyParams}
     * @param hash the hash of the signature, "SHA1"
     * @return the RSA signature, or the DSA r and s of 20 bytes each
     */
    static byte[] sign(Object keyParams, byte[] data, String hash) {
        try {
            // JCA names such as "SHA1withRSA" or "SHA1withDSA".
            Signature signature = Signature.getInstance(hash + "with" + keyAlgorithm(keyParams));
            signature.initSign(KeyFactory.getInstance(keyAlgorithm(keyParams)).generatePrivate(privateSpec(keyParams)));
            signature.update(data);
            byte[] result = signature.sign();
            // The JDK gives DSA signatures as DER; SSH wants the raw 40 bytes.
            return keyParams instanceof DsaKeyParams ? derToRaw(result) : result;
        } catch (Exception e) {
            throw new CryptoException("Could not sign: " + DerException.describe(e), e);
        }
    }

    /**
     * Checks a signature of data with the public key of the parameters (see {@link #sign}).
     *
     * @return false when the signature does not match
     */
    static boolean verify(Object keyParams, byte[] signatureBytes, byte[] data, String hash) {
        try {
            Signature signature = Signature.getInstance(hash + "with" + keyAlgorithm(keyParams));
            signature.initVerify(KeyFactory.getInstance(keyAlgorithm(keyParams)).generatePublic(publicSpec(keyParams)));
            signature.update(data);
            if (keyParams instanceof DsaKeyParams) {
                return signature.verify(rawToDer(signatureBytes));
            }
            // The JDK wants the signature as long as the modulus; SSH may drop leading zeros.
            int size = (new BigInteger(1, ((RsaKeyParams) keyParams).modulus).bitLength() + 7) / 8;
            byte[] padded = signatureBytes;
            if (padded.length < size) {
                padded = new byte[size];
                System.arraycopy(signatureBytes, 0, padded, size - signatureBytes.length, signatureBytes.length);
            }
            return signature.verify(padded);
        } catch (Exception e) {
            throw new CryptoException("Could not verify the signature: " + DerException.describe(e), e);
        }
    }

    private static String keyAlgorithm(Object keyParams) {
        return keyParams instanceof DsaKeyParams ? "DSA" : "RSA";
    }

    private static BigInteger number(byte[] unsigned) {
        // Sign 1 reads the bytes as unsigned, so a first byte of 0x80 or more is not negative.
        return new BigInteger(1, unsigned);
    }

    private static KeySpec privateSpec(Object keyParams) {
        if (keyParams instanceof DsaKeyParams) {
            DsaKeyParams k = (DsaKeyParams) keyParams;
            return new DSAPrivateKeySpec(number(k.x), number(k.p), number(k.q), number(k.g));
        }
        RsaKeyParams k = (RsaKeyParams) keyParams;
        // Without the CRT values only the modulus and private exponent are used.
        if (k.crtCoefficient == null) {
            return new RSAPrivateKeySpec(number(k.modulus), number(k.privateExponent));
        }
        return new RSAPrivateCrtKeySpec(number(k.modulus), number(k.publicExponent), number(k.privateExponent),
                number(k.primeP), number(k.primeQ), number(k.primeExponentP), number(k.primeExponentQ),
                number(k.crtCoefficient));
    }

    private static KeySpec publicSpec(Object keyParams) {
        if (keyParams instanceof DsaKeyParams) {
            DsaKeyParams k = (DsaKeyParams) keyParams;
            return new DSAPublicKeySpec(number(k.y), number(k.p), number(k.q), number(k.g));
        }
        RsaKeyParams k = (RsaKeyParams) keyParams;
        return new RSAPublicKeySpec(number(k.modulus), number(k.publicExponent));
    }

    /** DER SEQUENCE { INTEGER r, INTEGER s } to r and s of 20 bytes each. */
    private static byte[] derToRaw(byte[] der) {
        byte[] raw = new byte[40];
        // Skips the SEQUENCE tag and length byte. Each INTEGER then has its tag at at and its
        // length at at + 1.
        int at = 2;
        for (int i = 0; i < 2; i++) {
            int length = der[at + 1];
            byte[] value = new BigInteger(1, CodecUtils.extract(der, at + 2, length)).toByteArray();
            // toByteArray may add a sign byte, making 21 bytes, and skip drops it. A shorter value
            // is right-aligned, so 19 bytes start at offset 1.
            int skip = value.length > 20 ? value.length - 20 : 0;
            System.arraycopy(value, skip, raw, i * 20 + 20 - (value.length - skip), value.length - skip);
            at += 2 + length;
        }
        return raw;
    }

    /** r and s of 20 bytes each to DER SEQUENCE { INTEGER r, INTEGER s }. */
    private static byte[] rawToDer(byte[] raw) {
        // toByteArray adds a 0x00 when the high bit is set, so the INTEGER stays positive in DER.
        byte[] r = number(CodecUtils.extract(raw, 0, 20)).toByteArray();
        byte[] s = number(CodecUtils.extract(raw, 20, 20)).toByteArray();
        SshPacket der = new SshPacket();
        der.writeByte(0x30);
        // The tag and length bytes of both INTEGERs make the 4. With r and s at most 21 bytes
        // each, the total stays under 128 and fits one length byte.
        der.writeByte(4 + r.length + s.length);
        der.writeByte(0x02);
        der.writeByte(r.length);
        der.writeRaw(r);
        der.writeByte(0x02);
        der.writeByte(s.length);
        der.writeRaw(s);
        return der.toByteArray();
    }
}
