/*
 * Turns DSA domain parameters (prime p, subprime q, generator g) plus a private value x and/or
 * public value y into JCE key objects. Subclasses set the BigInteger fields, then call initKeys.
 * It needs all three parameters and at least one key value, derives y = g^x mod p when only x is
 * given, and builds the keys through a DSA KeyFactory. Key size is the bit length of p.
 */
package ZalriVia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

abstract class DsaKeyPair extends AbstractKey {
  protected BigInteger privateKey = null;
  protected BigInteger prime = null;
  protected BigInteger subprime = null;
  protected BigInteger generator = null;
  protected BigInteger publicKey = null;

  protected DsaKeyPair() {
    keyType = 2;
  }

  protected void initKeys(String provider) {
    if (prime != null && subprime != null && generator != null) {
      if (publicKey == null && privateKey == null) {
        throw new IcalException(280, "DSA key data contained no public or private values.");
      }

      // Derive the public value y = g^x mod p when only the private value is known.
      if (publicKey == null) {
        publicKey = generator.modPow(privateKey, prime);
      }

      try {
        KeyFactory factory = getKeyFactory("DSA", provider);

        if (publicKey != null) {
          jcePublicKey = factory.generatePublic(new DSAPublicKeySpec(publicKey, prime, subprime, generator));
        }

        if (privateKey != null) {
          jcePrivateKey = factory.generatePrivate(new DSAPrivateKeySpec(privateKey, prime, subprime, generator));
        }
      } catch (Exception e) {
        throw new IcalException(280, "Could not validate DSA key data.");
      }
    } else {
      throw new IcalException(280, "DSA key data is missing one or more parameters.");
    }
  }

  @Override
  public int getKeySize() {
    // 0 until prime is set; a 1024-bit prime gives 1024.
    return (prime != null) ? prime.bitLength() : 0;
  }
}
