package ZalriVia;

/**
 * Decrypts with XXTEA (XteaCipher; a 128-bit key) in a block mode: blocks of blockBits bits (64 as TEA uses), or
 * the whole message as one XXTEA block when blockBits is 0.
 */
class CbcDecryptor extends BlockCipherMode {

    private final int[] key = new int[4];

    /**
     * @param blockBits 0, or 64 and up in steps of 32
     * @throws CryptoException if the key is shorter than 128 bits or the block size is not one XXTEA takes
     */
    public CbcDecryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        super(key, mode, padding, checkBlockBits(blockBits) / 8, 16);
        XteaCipher.loadKey(key, this.key);
        setIv(iv);
    }

    static int checkBlockBits(int blockBits) {
        if (blockBits != 0 && (blockBits < 64 || blockBits % 32 != 0)) {
            throw new CryptoException("Invalid XXTEA block size: " + blockBits + " bits.");
        }
        return blockBits;
    }

    /** XXTEA works on 8 or more bytes in whole 32-bit words; a one-shot message of another length is refused. */
    static void checkLength(byte[] block) {
        if (block.length < 8 || block.length % 4 != 0) {
            throw new CryptoException("XXTEA needs 8 or more bytes in 4-byte words, not " + block.length + ".");
        }
    }

    /** Decrypts the block; OFB and CFB use the cipher forwards, to make the key stream. */
    @Override
    protected void processBlock() {
        checkLength(buffer);
        if (mode == 3 || mode == 4) {
            XteaCipher.encrypt(buffer, key);
        } else {
            XteaCipher.decrypt(buffer, key);
        }
    }
}
