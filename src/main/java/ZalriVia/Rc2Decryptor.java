package ZalriVia;

import javax.crypto.Cipher;

/**
 * Decrypts with RC2 (RFC 2268; 64-bit blocks, keys of 40 bits and up) in a block mode; the JDK runs the block
 * cipher, with an effective key size equal to the key's.
 */
class Rc2Decryptor extends BlockCipherMode {

    private final Cipher core;

    /**
     * @throws CryptoException if the key is shorter than 40 bits or longer than the JDK takes
     */
    public Rc2Decryptor(byte[] key, byte[] iv, int mode, int padding) {
        // Blocks of 8 bytes; 5 bytes is the 40-bit shortest key.
        super(key, mode, padding, 8, 5);
        // OFB and CFB use the cipher forwards, to make the key stream.
        core = Rc2Encryptor.createCore(key, mode == 3 || mode == 4 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
        setIv(iv);
    }

    @Override
    protected void processBlock() throws Exception {
        // Transforms one block in place in buffer.
        core.update(buffer, 0, blockSize, buffer, 0);
    }
}
