package ZalriVia;

/**
 * The encrypt side of the block modes. CBC, CFB and CFB-8 feed back the cipher text written here, and doFinal adds
 * the padding, or steals ciphertext in CTS mode (CBC-CS3, the inverse of decryptCts). ECB, OFB and one-shot are the
 * parent's steps with processBlock encrypting.
 */
abstract class BlockEncryptMode extends BlockCipherMode {

    protected BlockEncryptMode(byte[] key, int mode, int padding, int blockSize, int keySizeMin) {
        super(key, mode, padding, blockSize, keySizeMin);
    }

    /** CBC: each plain block is XORed with the previous cipher block (the IV first), then encrypted. */
    @Override
    protected void transformCbc(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        // Only whole blocks are handled: each pass consumes blockSize bytes.
        while (inLen > 0) {
            for (int j = 0; j < blockSize; j++) {
                // iv holds the previous cipher block, or the starting IV for the first block.
                buffer[j] = (byte) (in[inOff + j] ^ iv[j]);
            }
            processBlock();
            // The new cipher block chains into the next block and into a later call.
            System.arraycopy(buffer, 0, iv, 0, blockSize);
            System.arraycopy(buffer, 0, out, outOff, blockSize);
            inOff += blockSize;
            outOff += blockSize;
            inLen -= blockSize;
        }
    }

    /** CFB: the register takes the cipher bytes written. */
    @Override
    protected void transformCfb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        while (inLen > 0) {
            processBlock();
            int qty = Math.min(inLen, blockSize);
            for (int i = 0; i < qty; i++) {
                buffer[i] ^= in[inOff++];
                out[outOff++] = buffer[i];
            }
            inLen -= qty;
        }
        // The register is saved so that a later call continues the stream.
        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }

    /** CFB-8: each cipher byte written is shifted into the register. */
    @Override
    protected void transformCfb8(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        System.arraycopy(iv, 0, buffer, 0, blockSize);
        byte[] register = new byte[blockSize];
        while (inLen > 0) {
            // The register is kept before encryption, because processBlock overwrites buffer in
            // place.
            System.arraycopy(buffer, 0, register, 0, blockSize);
            processBlock();
            // Only the first encrypted byte is used for each input byte.
            byte c = (byte) (buffer[0] ^ in[inOff++]);
            out[outOff++] = c;
            inLen--;
            // The register shifts left one byte and takes the new cipher byte at the end.
            System.arraycopy(register, 1, buffer, 0, blockSize - 1);
            buffer[blockSize - 1] = c;
        }
        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }

    /**
     * Encrypts the last bytes of the message. CBC and ECB add the padding: PKCS7, ANSI X9.23 and ISO 10126 always
     * add 1 to blockSize bytes, Zeros fills up the last block only, None needs a whole number of blocks.
     */
    @Override
    public byte[] doFinal(byte[] in, int inOff, int inLen) throws Exception {
        if (inOff + inLen > in.length) {
            throw new CryptoException("Offset and length combination goes beyond bounds of array.");
        }
        // One-shot output is as long as the input; no padding is added.
        if (oneShot) {
            byte[] out = new byte[inLen];
            processOneShot(in, inOff, inLen, out, 0);
            return out;
        }
        // CTS is handled before padding: its output is as long as the input.
        if (mode == 5) {
            return encryptCts(in, inOff, inLen);
        }
        if (mode == 1 || mode == 2) {
            // pad is 1 to blockSize; with a 16-byte block, 20 bytes give 12 and 32 bytes give a
            // full 16.
            int pad = blockSize - inLen % blockSize;
            // None (1) rejects a partial last block.
            if (padding == 1 && pad != blockSize) {
                throw new CryptoException("Length must be a multiple of the block size.");
            }
            // Zeros (3) adds nothing when the length is already whole blocks.
            if (padding == 1 || (padding == 3 && pad == blockSize)) {
                pad = 0;
            }
            if (pad > 0) {
                byte[] padded = new byte[inLen + pad];
                System.arraycopy(in, inOff, padded, 0, inLen);
                if (padding == 5) {
                    // ISO 10126 fills with random bytes, and the count byte is set below.
                    System.arraycopy(SecureRandoms.randomBytes(pad - 1), 0, padded, inLen, pad - 1);
                }
                if (padding == 2) {
                    // With PKCS7 every pad byte is the count.
                    java.util.Arrays.fill(padded, inLen, padded.length, (byte) pad);
                }
                // Every padding except Zeros ends with the count byte; other paddings such as
                // X9.23 leave zeros before it.
                if (padding != 3) {
                    padded[padded.length - 1] = (byte) pad;
                }
                in = padded;
                inOff = 0;
                inLen = padded.length;
            }
        }
        byte[] out = new byte[inLen];
        transformBlocks(in, inOff, inLen, out, 0);
        return out;
    }

    /**
     * CTS: CBC over the message with the last block zero-filled, then the last two cipher blocks swapped and the
     * last one cut to the length of the last plain block.
     */
    private byte[] encryptCts(byte[] in, int inOff, int inLen) throws Exception {
        // At one block or less there is no previous block to steal from.
        if (inLen <= blockSize) {
            throw new CryptoException("CTS requires the plain text to be longer than one block.");
        }
        // last is 1 to blockSize; with a 16-byte block, 40 bytes give last 8 and head 32.
        int last = inLen % blockSize == 0 ? blockSize : inLen % blockSize;
        int head = inLen - last;
        byte[] out = new byte[inLen];
        // This leaves iv at the last full cipher block, which chains into the zero-filled final
        // block.
        transformCbc(in, inOff, head, out, 0);

        byte[] lastBlock = new byte[blockSize];
        System.arraycopy(in, inOff + head, lastBlock, 0, last);
        byte[] lastCipher = new byte[blockSize];
        transformCbc(lastBlock, 0, blockSize, lastCipher, 0);

        // The previous cipher block's first last bytes move to the end; in the example,
        // out[16..24) goes to out[32..40).
        System.arraycopy(out, head - blockSize, out, head, last);
        // The full final cipher block then takes the previous block's place, out[16..32).
        System.arraycopy(lastCipher, 0, out, head - blockSize, blockSize);
        return out;
    }
}
