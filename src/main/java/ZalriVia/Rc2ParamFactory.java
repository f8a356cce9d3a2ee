/*
 * Configures a BlockCipher for RC2, with 64-bit blocks and IV and a 128-bit default key.
 * Encryptors and decryptors are built from the given key and IV with the cipher's current mode and
 * padding. Key and IV generation draw keySize/8 and ivSize/8 random bytes.
 */
package ZalriVia;

/**
 * RC2 algorithm parameter factory.
 * */
public class Rc2ParamFactory extends BlockCipher {
  /**
   * Constructor; initializes all fields.
   * */
  public Rc2ParamFactory() {
    super();
    
    super.legalKeySizes = new BlockParams[] {new BlockParams(40, 128, 8)};
    super.legalBlockSizes = new BlockParams[] {new BlockParams(64, 64, 0)};
    
    super.blockSize = 64;
    super.ivSize = 64;
    super.keySize = 128;
    
    super.mode = 1;
    super.padding = 1;
  }
  
  @Override
  public CipherTransform createDecryptor(byte[] key, byte[] iv)
  throws DigestException
  {
    return new Rc2Decryptor(key, iv, super.mode, super.padding);
  }
  
  @Override
  public CipherTransform createEncryptor(byte[] key, byte[] iv)
  throws DigestException
  {
    return new Rc2Encryptor(key, iv, super.mode, super.padding);
  }
  
  @Override
  public void generateKey()
  throws DigestException
  {
    // Example: with keySize 128 this draws 16 random bytes.
    setKey(SecureRandoms.randomBytes(keySize / 8));
  }
  
  @Override
  public void generateIv()
  throws DigestException
  {
    // Example: ivSize 64 gives an 8-byte IV.
    setIv(SecureRandoms.randomBytes(ivSize / 8));
  }
  
  /**
   * Sets the key.
   * */
  @Override
  public void setKey(byte[] key)
  throws DigestException
  {
    super.setKey(key);
  }
}
