package ZalriVia;

/**
 * A symmetric algorithm, as .NET's SymmetricAlgorithm: its legal key and block sizes, and the key, IV, mode and
 * padding it gives the transforms it creates. Sizes are in bits; modes and paddings are numbered as in
 * {@link CipherTransform}.
 */
abstract class BlockCipher {

    protected BlockParams[] legalKeySizes;
    protected BlockParams[] legalBlockSizes;
    protected int blockSize;
    protected int keySize;
    protected int feedbackSize;
    /** The IV size, for a subclass that keeps it apart from the block size. */
    protected int ivSize;
    protected int mode;
    protected int padding;
    protected byte[] key;
    protected byte[] iv;

    /**
     * Sets the key.
     *
     * @throws CryptoException if its size is not one of the legal key sizes
     */
    public void setKey(byte[] value) throws CryptoException {
        if (value == null) {
            throw new ArgumentNullException("key");
        }
        // The check is in bits: a 16-byte key is tested as 128.
        if (!BlockParams.contains(legalKeySizes, value.length * 8)) {
            throw new CryptoException("Invalid key size: " + value.length * 8 + " bits.");
        }
        // The key is stored as a copy, so later changes to the caller's array do not reach it.
        key = value.clone();
        keySize = value.length * 8;
    }

    /**
     * Sets the IV.
     *
     * @throws CryptoException if it is not one block long
     */
    public void setIv(byte[] value) throws CryptoException {
        if (value == null) {
            throw new ArgumentNullException("iv");
        }
        // The IV must be exactly one block; a 128-bit block needs 16 bytes. legalBlockSizes is not
        // consulted.
        if (value.length * 8 != blockSize) {
            throw new CryptoException("Invalid IV size: " + value.length * 8 + " bits.");
        }
        iv = value.clone();
    }

    /** A copy of the key, generated first if none is set. */
    public byte[] getKey() throws CryptoException {
        if (key == null) {
            generateKey();
        }
        // A copy is returned, so callers cannot change the key held here.
        return key.clone();
    }

    /** A copy of the IV, generated first if none is set. */
    public byte[] getIv() throws CryptoException {
        if (iv == null) {
            generateIv();
        }
        // A copy is returned, so callers cannot change the IV held here.
        return iv.clone();
    }

    /** Sets a new random key of keySize bits. */
    public abstract void generateKey() throws CryptoException;

    /** Sets a new random IV. */
    public abstract void generateIv() throws CryptoException;

    /** Returns an encrypting transform with the given key and IV and the mode and padding set here. */
    public abstract CipherEngine createEncryptor(byte[] key, byte[] iv) throws CryptoException;

    /** Returns a decrypting transform with the given key and IV and the mode and padding set here. */
    public abstract CipherEngine createDecryptor(byte[] key, byte[] iv) throws CryptoException;
}
