package ZalriVia;

/**
 * Abstract class for encryption modes handled by a block cipher.
 */
abstract class BlockCipherMode extends CipherTransform {

    protected BlockCipherMode(byte[] key, int mode, int padding, int blockSize, int keySizeMin) {
        super(key, mode, padding, blockSize, keySizeMin);
    }


    /**
     * Decrypts whole blocks one at a time.
     *
     * @param in      What we need decrypted - the cipher text.
     * @param inOff   Where to start in that array.
     * @param inLen   How many bytes we need decrypted.
     * @param out     The plain text - the output.
     * @param outOff  Where to start in that array.
     */
    @Override
    protected void transformEcb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {

        /* Process each block of data that's within bounds of the in array. */
        while (inLen > 0) {
            /* Copy data from in array to the working buffer. */
            System.arraycopy(in, inOff, buffer, 0, blockSize);
            // Whole blocks are always copied, so inLen must be a multiple of blockSize. Otherwise
            // the copy reads past the data.
            inOff += blockSize;

            /* Process the block; the iv is not used. */
            processBlock();

            /* Copy the block of data back to out array. */
            System.arraycopy(buffer, 0, out, outOff, blockSize);
            outOff += blockSize;
            inLen -= blockSize;
        }
    }

    /**
     * Decrypts blocks of data, XORing each result with the previous cipher block held in the iv.
     *
     * @param in     What we need decrypted - the cipher text.
     * @param inOff  Where to start in that array.
     * @param inLen  How many bytes we need decrypted.
     * @param out    The plain text - the output.
     * @param outOff Where to start in that array.
     */
    @Override
    protected void transformCbc(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        while (inLen > 0) {
            // The cipher text is run through processBlock first. Only then is the block XORed with
            // the previous cipher block held in iv.
            System.arraycopy(in, inOff, buffer, 0, blockSize);      //cipher text
            processBlock();

            for (int j = 0; j < blockSize; j++, inOff++) {
                buffer[j] ^= iv[j];
                // The iv receives the raw cipher byte, not the output, so the next block chains on
                // this block's cipher text.
                iv[j] = in[inOff];
            }

            // The output is always a full block, so the caller sizes out in whole blocks.
            System.arraycopy(buffer, 0, out, outOff, blockSize);          //always copies the full block
            outOff += blockSize;
            inLen -= blockSize;
        }
    }

    /**
     * Encrypts blocks of data using Output FeedBack mode.
     *
     * @param in     What we need encrypted - the plain text.
     * @param inOff  Where to start in that array.
     * @param inLen  How many bytes we need encrypted.
     * @param out    The cipher text - the enciphered output.
     * @param outOff Where to start in that array.
     */
    @Override
    protected void transformOfb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        /* Copy the iv we have (either the supplied iv or the last data we encrypted) into the data array. */
        System.arraycopy(iv, 0, buffer, 0, blockSize);

        while (inLen > 0) {
            processBlock();
            // The last chunk may be partial. With blockSize 16 and inLen 20, the second pass uses
            // only 4 bytes of the keystream.
            int qty = Math.min(inLen, blockSize);
            for (int i = 0; i < qty; i++) {
                out[outOff++] = (byte) (buffer[i] ^ in[inOff++]);
                inLen--;
            }
        }

        //save last data block for future use

        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }

    /**
     * Decrypts data one byte at a time in Cipher FeedBack mode.
     *
     * @param in     What we need decrypted - the cipher text.
     * @param inOff  Where to start in that array.
     * @param inLen  How many bytes we need decrypted.
     * @param out    The plain text - the output.
     * @param outOff Where to start in that array.
     */
    @Override
    protected void transformCfb8(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        // Start from the IV
        System.arraycopy(iv, 0, buffer, 0, blockSize);

        // Create an array to hold the new IV while leaving the original in tact
        byte[] newIV = new byte[blockSize];

        while (inLen > 0) {
            // This keeps the shift register as it was before processBlock overwrites buffer in
            // place.
            System.arraycopy(buffer, 0, newIV, 0, blockSize);
            processBlock();

            // only the first byte of the cipher output is used for each input byte
            out[outOff++] = (byte) (buffer[0] ^ in[inOff++]);
            inLen--;

            // The cipher byte, here the input byte, is what is fed back into the last register position.
            buffer[blockSize - 1] = in[inOff - 1];

            // the previous register contents move back one byte
            System.arraycopy(newIV, 1, buffer, 0, blockSize - 1);
        }

        // Save the register to be used as the IV next time around
        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }

    /**
     * Decrypts blocks of data using Cipher FeedBack mode.
     *
     * @param in     What we need decrypted - the cipher text.
     * @param inOff  Where to start in that array.
     * @param inLen  How many bytes we need decrypted.
     * @param out    The plain text - the output.
     * @param outOff Where to start in that array.
     */
    @Override
    protected void transformCfb(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        System.arraycopy(iv, 0, buffer, 0, blockSize);

        while (inLen > 0) {
            processBlock();
            int qty = Math.min(inLen, blockSize);
            byte v;
            for (int i = 0; i < qty; i++) {
                // Computing v before overwriting buffer[i] matters. The register takes the input
                // byte, the cipher text, so encryption and decryption feed back the same bytes.
                v = (byte) (buffer[i] ^ in[inOff]);
                buffer[i] = in[inOff++];
                out[outOff++] = v;
                inLen--;
            }
        }

        // After a partial last block, the unused keystream bytes stay in the tail of the saved iv.
        System.arraycopy(buffer, 0, iv, 0, blockSize);
    }

    /**
     * Used for modes that don't necessitate multiple calls to completely encrypt.
     *
     * @param in     What we need encrypted.
     * @param inOff  Where to start in that array.
     * @param inLen  How many bytes we need encrypted.
     * @param out    What we encrypted.
     * @param outOff Where to start in that array.
     */
    @Override
    protected void processOneShot(byte[] in, int inOff, int inLen, byte[] out, int outOff) throws Exception {
        // The working buffer is resized to the whole input, because one-shot processing treats all
        // data as a single block.
        if (buffer == null || buffer.length != inLen) {
            buffer = new byte[inLen];
        }
        System.arraycopy(in, inOff, buffer, 0, inLen);
        processBlock();
        System.arraycopy(buffer, 0, out, outOff, inLen);
    }

    /**
     * Decrypts data using CipherText Stealing (CTS).
     * <br><br>
     * The pending data must be longer than one block since CTS processing treats the last two blocks in a unique way.
     *
     * @param data   What we need decrypted - the cipher text.
     * @return the decrypted data
     * @throws Exception if the pending data is not longer than one block
     */
    protected byte[] decryptCts(byte[] data, int offset, int length) throws Exception {
        // This is sized for the full input. Only the first n bytes are filled by update, and the
        // rest stay pending.
        byte[] in = new byte[length];

        int n = update(data, offset, length, in, 0);     //n is the number of bytes already decrypted
        // This is checked after update, so it is the leftover pending data, not the input length,
        // that must exceed one block.
        if (pendingLength <= blockSize) {
            throw new Exception("CTS require the cipher text to be longer than one block.");
        }

        //decrypt the first pending block using the zero-padded partial last block as iv

        byte[] saveIV = new byte[blockSize];
        System.arraycopy(iv, 0, saveIV, 0, blockSize);

        // The partial last block, zero-filled up to blockSize, becomes the iv. With blockSize 16
        // and pendingLength 20, that is 4 bytes plus 12 zeros.
        System.arraycopy(pending, blockSize, iv, 0, pendingLength - blockSize);

        for (int i = pendingLength - blockSize; i < blockSize; i++) {
            iv[i] = 0;
        }

        byte[] dataB = new byte[blockSize];   //the decrypted first pending block

        transformCbc(pending, 0, blockSize, dataB, 0);

        // The chaining iv is restored before the second decryption so the earlier blocks keep
        // their order.
        System.arraycopy(saveIV, 0, iv, 0, blockSize);

        /* The partial last cipher block, completed with the tail of dataB. */
        byte[] inEnd = new byte[blockSize];

        System.arraycopy(pending, blockSize, inEnd, 0, pendingLength - blockSize);
        // The cipher block is completed with the last 2*blockSize - pendingLength bytes of dataB.
        // In the example above, those are bytes 4 to 15.
        System.arraycopy(dataB, pendingLength - blockSize, inEnd, pendingLength - blockSize, 2 * blockSize - pendingLength);

        byte[] decryptX = new byte[blockSize];

        transformCbc(inEnd, 0, blockSize, decryptX, 0);       //brings back P(n-1) from C(n-1)

        // The result is n + pendingLength bytes. The full block goes first, then only the partial
        // tail of dataB.
        byte[] dtmp = new byte[n + pendingLength];

        System.arraycopy(in, 0, dtmp, 0, n);
        System.arraycopy(decryptX, 0, dtmp, n, decryptX.length);
        System.arraycopy(dataB, 0, dtmp, n + decryptX.length, pendingLength - blockSize);

        return dtmp;
    }

    /**
     * Runs the cipher over the working buffer in place.
     */
    protected abstract void processBlock() throws Exception;

    /**
     * Encrypt or decrypt specified number of bytes of data in a mode specific way, with padding removed for the
     * block modes. In CTS mode the last two blocks are handled by decryptCts, so the length need not be a multiple
     * of the block size there.
     *
     * @param in the data to process
     * @param inOff the offset to start
     * @param inLen the bytes to process
     * @throws Exception if the bounds, length or padding are invalid, or an underlying cipher directive fails.
     * @return the processed bytes.
     */
    public byte[] doFinal(byte[] in, int inOff, int inLen) throws Exception {
        // This bounds check comes before either path, so both oneShot and block modes reject an
        // overrun.
        if (inOff + inLen > in.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");
        byte[] out;
        if (oneShot) {
            out = new byte[inLen];
            processOneShot(in, inOff, inLen, out, 0);
            return out;
        }

        // ciphertext stealing
        if (mode == 5) {
            // Ciphertext stealing returns early. It skips both the multiple-of-block check and
            // padding removal.
            return decryptCts(in, inOff, inLen);
        }

        // Modes 3 and 4 accept any length and never strip padding.
        if (mode != 4 && mode != 3 && inLen % blockSize != 0) {
            throw new Exception("Length must be a multiple of InputBlockSize.");
        }

        out = new byte[inLen];
        transformBlocks(in, inOff, inLen, out, 0);
        if (mode != 4 && mode != 3) {
            // A tail of 0 leaves the output unchanged.
            int tail = 0;
            switch (padding) {
                case 3:
                    // trailing zero bytes
                    while (out.length > tail && out[out.length - (1 + tail)] == 0) {
                        tail++;
                    }
                    break;
                case 2:
                case 4:
                case 5:
                    // pad length stored in the last byte, 1 to blockSize; -1 marks anything else
                    tail = out.length == 0 ? -1 : out[out.length - 1] & 0xff;
                    if (tail == 0 || tail > blockSize) {
                        tail = -1;
                    }
                    break;
            }
            // A bad count, or one larger than the output, means the decrypted bytes are not valid padding.
            if (tail < 0 || tail > out.length) {
                throw new CryptoException("Invalid padding. This may be an indication that the key is incorrect.");
            }
            if (tail > 0) {
                byte[] outPadded = new byte[out.length - tail];
                System.arraycopy(out, 0, outPadded, 0, outPadded.length);
                out = outPadded;
            }
        }
        return out;
    }
}
