package ZalriVia;

/**
 * A block cipher run in a mode, numbered as .NET does: 1 CBC, 2 ECB, 3 OFB, 4 CFB, 5 CTS (ciphertext stealing);
 * with a padding: 1 None, 2 PKCS7, 3 Zeros, 4 ANSI X9.23, 5 ISO 10126. It holds the working block, the chaining
 * value and the tail kept for ciphertext stealing, and sends whole blocks to the mode hooks, named by mode:
 * BlockCipherMode runs them decrypting, BlockEncryptMode encrypting. The cipher itself is the subclass's
 * processBlock, run over {@link #buffer} in place.
 */
abstract class CipherTransform extends CipherEngine {

    /** The working block. */
    protected byte[] buffer;
    /** The chaining value: the IV, then the last cipher block (CBC) or the shift register (OFB, CFB). */
    protected byte[] iv;
    /** In CTS mode, the last one to two blocks that update kept back (pendingLength bytes). */
    protected byte[] pending;
    /**
     * The count of valid bytes at the start of pending.
     */
    protected int pendingLength;
    /** The block size in bytes; 0 for a one-shot transform. */
    protected int blockSize;
    /** The bytes fed back per step in CFB mode: blockSize (full-block CFB) or 1 (CFB-8). */
    protected int feedbackSize;
    /**
     * A code from 1 to 5, as in the class comment. The constructor rejects any other value.
     */
    protected int mode;
    protected int padding;
    /** The whole message is one block (XXTEA over the whole input): doFinal runs processOneShot. */
    protected boolean oneShot;

    /**
     * @param key        the key, at least keySizeMin bytes
     * @param blockSize  the block size in bytes; 0 makes a one-shot transform
     * @throws CryptoException if the key is too short, or the mode or padding unknown
     */
    protected CipherTransform(byte[] key, int mode, int padding, int blockSize, int keySizeMin) {
        if (key == null) {
            throw new ArgumentNullException("key");
        }
        if (key.length < keySizeMin) {
            // The size is reported in bits: a 7-byte key reads "56 bits".
            throw new CryptoException("Invalid key size: " + key.length * 8 + " bits.");
        }
        if (mode < 1 || mode > 5 || padding < 1 || padding > 5) {
            throw new CryptoException("Unsupported cipher mode " + mode + " or padding " + padding + ".");
        }
        this.mode = mode;
        this.padding = padding;
        this.blockSize = blockSize;
        // CFB starts as full-block CFB. CFB-8 needs feedbackSize set to 1 after construction.
        this.feedbackSize = blockSize;
        // With blockSize 0, buffer, iv and pending are all zero-length.
        this.oneShot = blockSize == 0;
        buffer = new byte[blockSize];
        iv = new byte[blockSize];
        // Room for the last two blocks that CTS keeps back.
        pending = new byte[2 * blockSize];
    }

    /**
     * Sets the IV, one block long; null leaves the zero IV.
     *
     * @throws CryptoException if the IV is not one block long
     */
    protected void setIv(byte[] value) {
        // A one-shot transform has no IV, so a given value is ignored.
        if (value != null && !oneShot) {
            if (value.length != blockSize) {
                throw new CryptoException("Invalid IV size: " + value.length * 8 + " bits.");
            }
            System.arraycopy(value, 0, iv, 0, blockSize);
        }
    }

    protected abstract void transformEcb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    protected abstract void transformCbc(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    protected abstract void transformOfb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    protected abstract void transformCfb8(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    protected abstract void transformCfb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    /** Transforms the whole input as one block (one-shot transforms). */
    protected abstract void processOneShot(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception;

    /**
     * Transforms whole blocks. In CTS mode it keeps the last one to two blocks of the input (at least one byte more
     * than a block) in {@link #pending} for decryptCts, and returns the bytes before them.
     */
    @Override
    public int update(byte[] input, int offset, int length, byte[] output, int outputOffset) throws Exception {
        if (oneShot) {
            throw new CryptoException("A one-shot transform takes the whole message in doFinal.");
        }
        int count = length;
        if (mode == 5) {
            // Keeps the partial last block plus the block before it, or the last two blocks when
            // the length is a multiple of the block size. With 16-byte blocks, 40 bytes keep 24
            // and transform 16. 32 bytes keep all 32. 10 bytes keep all 10.
            int keep = Math.min(length, length % blockSize == 0 ? 2 * blockSize : blockSize + length % blockSize);
            count = length - keep;
            // Each call replaces pending; it does not add to what an earlier call kept.
            System.arraycopy(input, offset + count, pending, 0, keep);
            pendingLength = keep;
        } else if (length % blockSize != 0) {
            throw new CryptoException("Length must be a multiple of the block size.");
        }
        transformBlocks(input, offset, count, output, outputOffset);
        return count;
    }

    /** Sends the input to the mode's hook; in CTS mode the blocks before the stolen tail are plain CBC. */
    protected void transformBlocks(byte[] input, int offset, int length, byte[] output, int outputOffset)
            throws Exception {
        switch (mode) {
            case 2:
                transformEcb(input, offset, length, output, outputOffset);
                break;
            case 3:
                transformOfb(input, offset, length, output, outputOffset);
                break;
            case 4:
                if (feedbackSize == 1) {
                    transformCfb8(input, offset, length, output, outputOffset);
                } else {
                    transformCfb(input, offset, length, output, outputOffset);
                }
                break;
            // CBC (1) and CTS (5) both land here.
            default:
                transformCbc(input, offset, length, output, outputOffset);
                break;
        }
    }

    @Override
    public int getBlockSize() {
        return blockSize;
    }

    @Override
    public boolean isWholeMessage() {
        // True for CTS, so a CipherPipe holds the whole stream back for doFinal.
        return oneShot || mode == 5;
    }
}
