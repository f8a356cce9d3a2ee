/*
 * Decrypts in place as the caller reads. The first read calls start, which reads the salt and
 * check bytes, derives the keys and checks the password. Each read then feeds the encrypted bytes
 * to the MAC and XORs them with the key stream. Once the data is used up, finish reads the
 * trailing 10-byte code and compares it with the MAC.
 */
package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts a WinZip AES entry (AE-1, AE-2): salt and a 2-byte password check, then AES in counter mode (a
 * little-endian counter from 1), then 10 bytes of HMAC-SHA1 over the encrypted data, checked at the end.
 */
public class AesInputStream extends ReadThroughStream {

    private byte[] password;
    private int strength;
    private long remaining;
    private DecryptionContext context;
    private Cipher aes;
    private Mac mac;
    private byte[] counter = new byte[16];
    private byte[] keyStream = new byte[16];
    /**
     * Starts at 16, so the first byte decrypted makes nextBlock build a fresh key-stream block.
     */
    private int keyPos = 16;
    private boolean started;
    private boolean finished;

    /**
     * @param strength 1, 2 or 3 for AES-128, -192, -256 (ZipEntry.getAesVersion)
     * @param compressedSize the entry's stored size: salt, check, data and code
     */
    public AesInputStream(InputStream in, byte[] password, int strength, long compressedSize, DecryptionContext context) {
        super(in);
        this.password = password;
        this.strength = strength;
        this.remaining = compressedSize;
        this.context = context;
    }

    private void readFully(byte[] b) throws IOException {
        int done = 0;
        while (done < b.length) {
            int n = in.read(b, done, b.length - done);
            if (n < 0)
                throw new ZipException(101, "Unexpected end of AES data.");
            done += n;
        }
    }

    private void start() throws IOException {
        started = true;
        if (strength < 1 || strength > 3)
            throw new ZipException(199, "Unsupported AES strength " + strength + ".");
        // For example, strength 1 gives 16 key bytes and an 8-byte salt; strength 3 gives 32 and
        // 16.
        int keyLength = 8 + 8 * strength;
        byte[] salt = new byte[keyLength / 2];
        byte[] check = new byte[2];
        readFully(salt);
        readFully(check);
        // Leaves only the encrypted data's length: with strength 3 and compressedSize 100 this is
        // 100 - 16 - 2 - 10 = 72.
        remaining -= salt.length + 2 + 10;
        if (remaining < 0)
            throw new ZipException(101, "AES entry too short.");
        // The derived bytes are the AES key, then the MAC key, then two check bytes; strength 1
        // asks for 34.
        byte[] keys = context.deriveKey(password, salt, 2 * keyLength + 2);
        if (keys[2 * keyLength] != check[0] || keys[2 * keyLength + 1] != check[1])
            throw new ZipException(105, "The password is wrong.");
        try {
            // ECB encryption of successive counter blocks yields the counter-mode key stream, so
            // encrypt mode also decrypts.
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, keyLength, "AES"));
            mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(keys, keyLength, keyLength, "HmacSHA1"));
        } catch (Exception e) {
            throw new ZipException(199, "AES is not available: " + e.getMessage());
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!started)
            start();
        // The finished flag lets repeated reads at the end return -1 without reading the code
        // again.
        if (remaining == 0) {
            finish();
            return -1;
        }
        // Capping at remaining keeps the trailing authentication code out of the caller's buffer.
        int n = in.read(b, off, (int) Math.min(len, remaining));
        if (n < 0)
            throw new ZipException(101, "Unexpected end of AES data.");
        // The MAC covers the encrypted bytes, so it must see them before the XOR below overwrites
        // them.
        mac.update(b, off, n);
        for (int i = 0; i < n; i++) {
            if (keyPos == 16)
                nextBlock();
            b[off + i] ^= keyStream[keyPos++];
        }
        remaining -= n;
        return n;
    }

    private void nextBlock() throws IOException {
        // Adds one with carry, low byte first; the all-zero counter becomes 1 for the first block.
        for (int i = 0; i < 16 && ++counter[i] == 0; i++)
            ;
        try {
            aes.update(counter, 0, 16, keyStream, 0);
        } catch (Exception e) {
            throw new ZipException(199, e.getMessage());
        }
        keyPos = 0;
    }

    private void finish() throws IOException {
        if (finished)
            return;
        finished = true;
        byte[] code = new byte[10];
        readFully(code);
        byte[] expected = new byte[10];
        System.arraycopy(mac.doFinal(), 0, expected, 0, 10);
        if (!MessageDigest.isEqual(code, expected))
            throw new ZipException(101, "AES authentication code mismatch: the data is corrupt.");
    }
}
