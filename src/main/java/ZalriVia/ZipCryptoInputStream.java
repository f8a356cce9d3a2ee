package ZalriVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts an entry under the traditional PKWARE encryption (ZipCrypto): a 12-byte header, then the data, under
 * three 32-bit keys that the password and each plain byte update.
 */
public class ZipCryptoInputStream extends ReadThroughStream {

    private Keys keys;
    private int expectedCrc;
    private int dosTime;
    private boolean headerRead;

    public ZipCryptoInputStream(InputStream in, byte[] password, long crc, int dosTime) {
        super(in);
        this.keys = new Keys(password);
        // Only the low 32 bits of the CRC are kept; readHeader uses its top byte.
        this.expectedCrc = (int) crc;
        this.dosTime = dosTime;
    }

    /**
     * The last header byte checks the password: it is the high byte of the CRC, or of the DOS time when the entry
     * was written with a data descriptor.
     */
    private void readHeader() throws IOException {
        headerRead = true;
        int last = 0;
        // All 12 bytes go through decrypt because each one advances the keys. Only the last byte
        // is compared.
        for (int i = 0; i < 12; i++) {
            int c = in.read();
            if (c < 0)
                throw new ZipException(101, "Unexpected end of the encryption header.");
            last = keys.decrypt(c);
        }
        // Either check byte is accepted, since the entry may hold the CRC or the DOS time there.
        if (last != ((expectedCrc >>> 24) & 0xff) && last != ((dosTime >>> 8) & 0xff))
            throw new ZipException(105, "The password is wrong.");
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (!headerRead)
            readHeader();
        int n = in.read(b, off, len);
        // At end of stream n is -1, so nothing is decrypted and -1 is returned.
        for (int i = 0; i < n; i++)
            b[off + i] = (byte) keys.decrypt(b[off + i] & 0xff);
        return n;
    }


    /**
     * The three keys of the cipher; EntryWriter encrypts with them too.
     */
    static class Keys {

        private static final int[] CRC_TABLE = new int[256];

        static {
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
                CRC_TABLE[n] = c;
            }
        }

        private int key0 = 0x12345678;
        private int key1 = 0x23456789;
        private int key2 = 0x34567890;

        Keys(byte[] password) {
            // Password bytes are fed as unsigned values 0 to 255.
            for (int i = 0; i < password.length; i++)
                update(password[i] & 0xff);
        }

        private static int crc32(int crc, int b) {
            return CRC_TABLE[(crc ^ b) & 0xff] ^ (crc >>> 8);
        }

        private void update(int plain) {
            key0 = crc32(key0, plain);
            // int overflow wraps modulo 2^32, which the key schedule relies on.
            key1 = (key1 + (key0 & 0xff)) * 134775813 + 1;
            key2 = crc32(key2, key1 >>> 24);
        }

        private int streamByte() {
            // The low 16 bits, with bit 1 forced on, give the keystream byte.
            int temp = (key2 | 2) & 0xffff;
            return ((temp * (temp ^ 1)) >>> 8) & 0xff;
        }

        int decrypt(int c) {
            int plain = (c ^ streamByte()) & 0xff;
            // The keys always advance on the plain byte, so decrypt and encrypt stay in step.
            update(plain);
            return plain;
        }

        int encrypt(int plain) {
            int c = (plain ^ streamByte()) & 0xff;
            update(plain);
            return c;
        }
    }
}
