/*
 * Decrypts one password-protected entry of a zip archive as it is read. The first read calls
 * start, which consumes the decryption header, derives the master key from the password, decrypts
 * the random data, derives the file key and checks the password. It then leaves a CBC cipher ready
 * for the data that follows. After that, read pulls at most the remaining stored bytes through
 * that cipher and hands the plaintext out from a buffer.
 */
package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts an entry under PKWARE strong encryption with a password (APPNOTE 7.2): the decryption header at the
 * start of the data gives the IV, the algorithm and the encrypted random data; the password's master key decrypts
 * that, the file key comes from IV and random data, and the password is checked by the CRC-32 of the validation
 * data. The data is AES or 3DES in CBC mode with PKCS#5 padding. Certificate-based entries are not supported.
 */
public class StrongDecryptStream extends ReadThroughStream {

    private byte[] password;
    /**
     * Stored bytes not yet read. Header reads subtract from it too, so after start it counts only
     * encrypted data.
     */
    private long remaining;
    private Cipher cipher;
    /**
     * Plaintext that read has produced but not yet returned, from outPos on; it starts empty so
     * the first read refills it.
     */
    private byte[] out = new byte[0];
    private int outPos;
    private boolean started;
    private boolean finished;

    /**
     * @param compressedSize the stored size of the entry, decryption header included
     */
    public StrongDecryptStream(InputStream in, byte[] password, long compressedSize) {
        super(in);
        this.password = password;
        this.remaining = compressedSize;
    }

    /**
     * Reads exactly n bytes, looping over short reads, and fails on end of stream instead of
     * returning fewer.
     */
    private byte[] readBytes(int n) throws IOException {
        byte[] b = new byte[n];
        int done = 0;
        while (done < n) {
            int r = in.read(b, done, n - done);
            if (r < 0)
                throw new ZipException(101, "Unexpected end of encrypted data.");
            done += r;
        }
        remaining -= n;
        return b;
    }

    private int readShort() throws IOException {
        byte[] b = readBytes(2);
        // Little-endian unsigned 16-bit value, as all header numbers are.
        return (b[0] & 0xff) | ((b[1] & 0xff) << 8);
    }

    /**
     * The key derivation of the format (that of CryptDeriveKey for SHA-1): SHA-1 of 64 bytes of 0x36, then of 0x5c,
     * each XORed with the hash; the key is the start of both.
     */
    private static byte[] deriveKey(byte[] hash, int length) throws Exception {
        // Two 20-byte SHA-1 halves give 40 bytes, enough for the longest key here (32); the hash
        // must not exceed 64 bytes.
        byte[] key = new byte[40];
        for (int half = 0; half < 2; half++) {
            byte[] buffer = new byte[64];
            java.util.Arrays.fill(buffer, (byte) (half == 0 ? 0x36 : 0x5c));
            for (int i = 0; i < hash.length; i++)
                buffer[i] ^= hash[i];
            System.arraycopy(MessageDigest.getInstance("SHA-1").digest(buffer), 0, key, 20 * half, 20);
        }
        byte[] result = new byte[length];
        System.arraycopy(key, 0, result, 0, length);
        return result;
    }

    private static Cipher cipher(String algorithm, byte[] key, byte[] iv) throws Exception {
        // A 16-byte 3DES key is stretched to 24 as K1 K2 K1 by repeating its first 8 bytes.
        if (algorithm.equals("DESede") && key.length == 16) {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            key = k;
        }
        Cipher c = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        int block = algorithm.equals("AES") ? 16 : 8;
        // Only the first block-size bytes of the stored IV are used, so a longer IV is accepted.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv, 0, block));
        return c;
    }

    private void start() throws IOException {
        started = true;
        int ivSize = readShort();
        byte[] iv = readBytes(ivSize);
        // Four header bytes are skipped unread.
        readBytes(4);
        int format = readShort();
        int algId = readShort();
        readShort();
        int flags = readShort();
        byte[] erd = readBytes(readShort());
        byte[] rcount = readBytes(4);
        if (format != 3 || (flags & 2) != 0 || (rcount[0] | rcount[1] | rcount[2] | rcount[3]) != 0)
            throw new ZipException(199, "Only password-based strong encryption is supported.");
        byte[] validation = readBytes(readShort());
        String algorithm;
        int keyLength;
        // The key length steps by 8 from 16: 0x660e gives 16, 0x660f gives 24 and 0x6610 gives 32
        // bytes.
        if (algId >= 0x660e && algId <= 0x6610) {
            algorithm = "AES";
            keyLength = 16 + 8 * (algId - 0x660e);
        } else if (algId == 0x6603 || algId == 0x6609) {
            algorithm = "DESede";
            keyLength = algId == 0x6603 ? 24 : 16;
        } else {
            throw new ZipException(199, "Unsupported strong encryption algorithm 0x" + Integer.toHexString(algId) + ".");
        }
        if (ivSize < (algorithm.equals("AES") ? 16 : 8))
            throw new ZipException(199, "Strong encryption without a stored IV is not supported.");
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] masterKey = deriveKey(sha1.digest(password), keyLength);
            byte[] random;
            byte[] check;
            try {
                random = cipher(algorithm, masterKey, iv).doFinal(erd);
                // The digest of the password reset sha1, so the file key hashes the IV followed by
                // the random data.
                sha1.update(iv);
                byte[] fileKey = deriveKey(sha1.digest(random), keyLength);
                check = cipher(algorithm, fileKey, iv).doFinal(validation);
                // A fresh cipher for the data, since the check cipher above has already been
                // finished by doFinal.
                cipher = cipher(algorithm, fileKey, iv);
            } catch (javax.crypto.BadPaddingException e) {
                throw new ZipException(105, "The password is wrong.");
            }
            // The decrypted validation data ends with a 4-byte little-endian CRC-32 of the bytes
            // before it.
            int n = check.length - 4;
            if (n < 0)
                throw new ZipException(105, "The password is wrong.");
            CRC32 crc = new CRC32();
            crc.update(check, 0, n);
            // The top byte is masked as a long so that shifting it by 24 does not sign-extend and
            // break the comparison with the CRC's long value.
            long stored = (check[n] & 0xff) | ((check[n + 1] & 0xff) << 8) | ((check[n + 2] & 0xff) << 16) | ((check[n + 3] & 0xffL) << 24);
            if (crc.getValue() != stored)
                throw new ZipException(105, "The password is wrong.");
        } catch (IOException e) {
            // IOExceptions pass through as they are; any other failure becomes code 199.
            throw e;
        } catch (Exception e) {
            throw new ZipException(199, "Strong decryption failed: " + e.getMessage());
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!started)
            start();
        while (outPos == out.length) {
            if (finished)
                return -1;
            // Once remaining reaches 0 the buffer is empty and no read is made, so doFinal runs
            // and strips the padding.
            byte[] buffer = new byte[(int) Math.min(4096, remaining)];
            int n = buffer.length == 0 ? -1 : in.read(buffer);
            try {
                if (n <= 0) {
                    finished = true;
                    out = cipher.doFinal();
                } else {
                    remaining -= n;
                    out = cipher.update(buffer, 0, n);
                    // Update returns null when the input does not complete a block; the loop then
                    // reads again.
                    if (out == null)
                        out = new byte[0];
                }
            } catch (Exception e) {
                throw new ZipException(101, "Strong decryption failed: " + e.getMessage());
            }
            outPos = 0;
        }
        int n = Math.min(len, out.length - outPos);
        System.arraycopy(out, outPos, b, off, n);
        outPos += n;
        return n;
    }
}
