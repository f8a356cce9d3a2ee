/*
 * Reads a DSA private key from ASN.1. It reads a version and then the domain parameters p, q and
 * g, either as integers or inside an algorithm-identifier sequence. It then reads the private
 * value x, which may sit inside an octet string and may be preceded by the public value y. Format
 * errors raise code 280 with their own message, and any other failure is reported as an incorrect
 * password. The password is stored only after decoding succeeds.
 */
package ZalriVia;

import java.math.BigInteger;

/**
 * Private key decoder for DSA keys.
 * */
class DsaKeyDecoder extends DsaKeyBase {
  DsaKeyDecoder(byte[] key_val, String pass_val) {
    try {
      Asn1Reader pd = new Asn1Reader(key_val);
      Asn1Reader params = pd;
      byte[] data;
      
      try {
        pd.open();
        pd.readVersion();
      } catch (Exception e) {
        throw new ExceptionUtil(280, "Error decoding key: password was incorrect.");
      }
      
      data = pd.readBytes();
      
      // the domain parameters may be wrapped in an algorithm identifier
      if ((pd.lastTag() & 16) == 16) {
        Asn1Reader inner = new Asn1Reader(data);
        // Steps past the first element so that the next item is the parameter sequence, whose
        // first integer is p.
        inner.skip();
        
        params = new Asn1Reader(inner.readBytes());
        data = params.readBytes();
      }
      
      if ((params.lastTag() & 2) != 2)
        throw new ExceptionUtil(280, "Unknown ASN.1 format for DSA key.");
      
      p = new BigInteger(1, data);
      q = new BigInteger(1, params.readBytes());
      g = new BigInteger(1, params.readBytes());
      
      data = pd.readBytes();
      if ((pd.lastTag() & 4) == 4) {
        pd = new Asn1Reader(data);
        data = pd.readBytes();
      }
      
      if ((pd.lastTag() & 2) != 2)
        throw new ExceptionUtil(280, "Unknown ASN.1 format for DSA key.");

      // If another item is left, the current integer is y and the next one is x.
      if (pd.hasMore()) {
        y = new BigInteger(1, data);
        data = pd.readBytes();
        
        if ((pd.lastTag() & 2) != 2)
          throw new ExceptionUtil(280, "Unknown ASN.1 format for DSA key.");
      }
      
      keyValueX = new BigInteger(1, data);
    } catch (ExceptionUtil ee) {
      throw ee;
    } catch (Exception ee) {
      throw new ExceptionUtil(280, "Error decoding key: password was incorrect.");
    }
    
    setPassword(pass_val);
  }
}
