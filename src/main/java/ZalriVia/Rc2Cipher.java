/*
 * Holds RC2 parameters as an ASN.1 structure with tag 48, made of an integer that encodes the key
 * size and an octet string. Key sizes of 40, 64 and 128 bits map to stored values 160, 120 and 58
 * and back. Decoding reads the fields in order and stops at the first absent one.
 */
package ZalriVia;

/**
 * RC2 algorithm parameters (key size version and IV).
 * */
class Rc2Cipher extends CipherAlgorithmBase {
  IntegerField keyState;
  OctetStringField blockState;
  
  public Rc2Cipher() {
    super();
    
    keyState = new IntegerField();
    blockState = new OctetStringField();

    tag = 48;
  }
  
  public void setKeySize(int ks)
  throws AsnException
  {
    // Example: setKeySize(64) stores 120, and getKeySize then maps 120 back to 64. Any other size
    // throws code 223.
    switch (ks) {
    case 40:
      keyState.value = 160;
      break;
    case 64:
      keyState.value = 120;
      break;
    case 128:
      keyState.value = 58;
      break;
    default:
      throw new AsnException(223, "Unsupported key size for RC2.");
    }
  }
  
  /**
   * @return key size in bits
   * */
  public int getKeySize()
  throws AsnException
  {
    switch (keyState.value) {
    case 160:
      return 40;
    case 120:
      return 64;
    case 58:
      return 128;
    default:
      throw new AsnException(223, "Unsupported key size for RC2.");
    }
  }
  
  @Override
  public void encode(Asn1Writer pe)
  throws AsnException
  {
    Asn1Writer states = new Asn1Writer();

    keyState.encode(states);
    blockState.encode(states);
    
    // Wraps both encoded fields under the tag, then writes the result to the outer writer.
    states.wrap(tag);
    pe.write(states.toByteArray());
  }
  
  @Override
  protected int decode(byte[] b, int i) {
    i = keyState.decode(b, i);
    // If the integer is absent, decoding stops at the offset reached and blockState is left
    // untouched.
    if (!keyState.present)
      return i;

    i = blockState.decode(b, i);
    if (!blockState.present)
      return i;

    // Called only when both fields were present.
    i = decodeRemainder(b, i);
    
    return i;
  }
}
