package ZalriVia;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts with RC2 (RFC 2268; 64-bit blocks, keys of 40 bits and up) in a block mode; the JDK runs the block
 * cipher, with an effective key size equal to the key's.
 */
class Rc2Encryptor extends BlockEncryptMode {

    private final Cipher core;

    /**
     * @throws CryptoException if the key is shorter than 40 bits or longer than the JDK takes
     */
    public Rc2Encryptor(byte[] key, byte[] iv, int mode, int padding) {
        // Blocks of 8 bytes; 5 bytes is the 40-bit shortest key.
        super(key, mode, padding, 8, 5);
        // Forwards in every mode; OFB and CFB use it to make the key stream as well.
        core = createCore(key, Cipher.ENCRYPT_MODE);
        setIv(iv);
    }

    /** The RC2 block cipher of the JDK, one block at a time, in the given direction. */
    static Cipher createCore(byte[] key, int direction) {
        try {
            Cipher cipher = Cipher.getInstance("RC2/ECB/NoPadding");
            // The effective key size follows the key: a 16-byte key gives 128 bits.
            cipher.init(direction, new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8));
            return cipher;
        } catch (Exception e) {
            // Any failure of the JDK cipher, such as a key size it refuses, comes out as a
            // CryptoException.
            throw new CryptoException("Invalid RC2 key: " + DerException.describe(e), e);
        }
    }

    @Override
    protected void processBlock() throws Exception {
        // Transforms one block in place in buffer.
        core.update(buffer, 0, blockSize, buffer, 0);
    }
}
