package ZalriVia;

/**
 * Encrypts with XXTEA (XteaCipher; a 128-bit key) in a block mode: blocks of blockBits bits (64 as TEA uses), or
 * the whole message as one XXTEA block when blockBits is 0.
 */
class CbcEncryptor extends BlockEncryptMode {

    private final int[] key = new int[4];

    /**
     * @param blockBits 0, or 64 and up in steps of 32
     * @throws CryptoException if the key is shorter than 128 bits or the block size is not one XXTEA takes
     */
    public CbcEncryptor(byte[] key, byte[] iv, int mode, int padding, int blockBits) {
        super(key, mode, padding, CbcDecryptor.checkBlockBits(blockBits) / 8, 16);
        XteaCipher.loadKey(key, this.key);
        setIv(iv);
    }

    @Override
    protected void processBlock() {
        CbcDecryptor.checkLength(buffer);
        XteaCipher.encrypt(buffer, key);
    }
}
