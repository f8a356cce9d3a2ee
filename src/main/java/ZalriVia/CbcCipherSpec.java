/*
 * Configures a block cipher with one legal 128-bit key size and one 64-bit block size, generates
 * random keys and IVs sized from those fields, and passes mode, padding and salt length to each
 * encryptor or decryptor it creates.
 */
package ZalriVia;

public class CbcCipherSpec extends BlockCipher {

    private int saltLength = 0;

    public CbcCipherSpec() {
		super();
		legalKeySizes = new BlockParams[1];
		legalKeySizes[0] = new BlockParams(128, 128, 0);
        
		legalBlockSizes = new BlockParams[1];
		legalBlockSizes[0] = new BlockParams(64, 64, 0);
		saltLength = 64;
		feedbackSize = 64;
		blockSize = 64;
		keySize = 128;
		mode = 1;
		padding = 1;
	}
	
    @Override
    public void generateKey() throws CryptoException {
        // keySize is in bits, so the 128-bit default yields a 16-byte key.
        byte[] key = SecureRandoms.randomBytes(keySize/8);
        setKey(key);
    }

    @Override
    public void generateIv() throws CryptoException {
        // blockSize is in bits, so 64 yields an 8-byte IV.
        byte[] key = SecureRandoms.randomBytes(blockSize/8);
        setIv(key);
    }

    public void setSaltLength(int len) {
        // The length is read only when an engine is created, so engines made earlier keep the old
        // value.
        saltLength = len;
    }

    @Override
    public CipherEngine createEncryptor(byte[] clearData, byte[] aesIv) throws CryptoException {
        return new CbcEncryptor(clearData, aesIv, mode, padding, saltLength);
    }

    @Override
    public CipherEngine createDecryptor(byte[] encryptedData, byte[] aesIv) throws CryptoException {
        return new CbcDecryptor(encryptedData, aesIv, mode, padding, saltLength);
    }
}
