/*
 * Encrypts and decrypts a byte array in place with the block TEA scheme, using a 128-bit key split
 * into four ints. Bytes are read as big-endian ints, mixed over all words for several rounds, and
 * written back. Only whole 4-byte words are processed, so trailing bytes stay unchanged. Input
 * shorter than 4 bytes gives n of 0, and the division by n throws ArithmeticException.
 */
package ZalriVia;

public class XteaCipher extends CipherBase {
    /**
     * Big-endian read; each byte is masked after shifting because Java bytes sign-extend when
     * widened to int.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset] << 24) & 0xff000000 |
                (data[offset + 1] << 16) & 0x00ff0000 |
                (data[offset + 2] << 8) & 0x0000ff00 |
                data[offset + 3] & 0x000000ff;
    }

    private static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    /**
     * Reads the first 16 bytes of keyBytes into key, which must hold at least four ints.
     */
    static void loadKey(byte[] keyBytes, int[] key) {
        for (int i = 0; i < 4; i++) {
            key[i] = readInt(keyBytes, i * 4);
        }
    }

    static void encrypt(byte[] v, int[] key) {
        int n = v.length >>> 2;
        // Fewer words get more rounds: 8 bytes give n of 2 and 6 + 26 = 32 rounds, while 16 bytes
        // give n of 4 and 6 + 13 = 19 rounds.
        int rounds = 6 + 52 / n;
        int sum = 0;
        int delta = 0x9e3779b9;

        int[] words = new int[n];
        for (int i = 0; i < words.length; i++) {
            words[i] = readInt(v, i * 4);
        }

        int z = words[n - 1];
        int index;

        do {
            sum += delta;
            // Bits 2 and 3 of sum choose which key word pairs with which position, so the key
            // rotation changes from round to round.
            index = sum >>> 2 & 3;

            int y = 0;
            for (int i = 0; i < n - 1; i++) {
                y = words[i + 1];
                words[i] += (z >>> 5 ^ y << 2)
                        + (y >>> 3 ^ z << 4)
                        ^ (sum ^ y) + (key[i & 3 ^ index] ^ z);
                z = words[i];
            }

            y = words[0];
            // The last word wraps around and mixes with words[0] as its right neighbour, which
            // ties the end of the block back to its start.
            words[n - 1] += (z >>> 5 ^ y << 2)
                    + (y >>> 3 ^ z << 4)
                    ^ (sum ^ y) + (key[(n - 1) & 3 ^ index] ^ z);
            z = words[n - 1];
        } while (--rounds > 0);

        for (int i = 0; i < n; i++) {
            writeInt(words[i], v, i * 4);
        }
    }

    static void decrypt(byte[] v, int[] key) {
        int n = v.length >>> 2;
        int rounds = 6 + 52 / n;
        // Sum starts at the value encryption reached after its final round, wrapping in int
        // arithmetic, and each round steps it back by delta.
        int sum = rounds * 0x9e3779b9;
        int delta = 0x9e3779b9;

        int[] words = new int[n];
        for (int i = 0; i < words.length; i++) {
            words[i] = readInt(v, i * 4);
        }

        int y = words[0];
        int index;

        do {
            index = sum >>> 2 & 3;

            int z = 0;
            // Words are undone in reverse order, last to second, mirroring encryption, and
            // words[0] is undone after the loop.
            for (int i = n - 1; i > 0; i--) {
                z = words[i - 1];
                words[i] -= (z >>> 5 ^ y << 2)
                        + (y >>> 3 ^ z << 4)
                        ^ (sum ^ y) + (key[i & 3 ^ index] ^ z);
                y = words[i];
            }

            z = words[n - 1];
            words[0] -= (z >>> 5 ^ y << 2)
                    + (y >>> 3 ^ z << 4) ^ (sum ^ y) +
                    (key[0 & 3 ^ index] ^ z);
            y = words[0];
            sum -= delta;
        } while (sum != 0);

        for (int i = 0; i < n; i++) {
            writeInt(words[i], v, i * 4);
        }
    }
}
