/*
 * Holds DSA domain parameters p, q and g, a private value x and a public value y, and turns them
 * into Java key objects. Subclasses set the fields before calling generateKeys, which checks them,
 * fills in y when needed and sets keySize, publicKey and privateKey. Any failure is raised as
 * error 280.
 */
package ZalriVia;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * Base class for DSA key data classes.
 *
 */
abstract class DsaKeyBase extends KeyMaterial {
    protected BigInteger keyValueX = null;
    protected BigInteger p = null;
    protected BigInteger q = null;
    protected BigInteger g = null;
    protected BigInteger y = null;

    protected DsaKeyBase() {
        this.algorithmId = 2;
    }

    protected void generateKeys(String provider) {
        // All of p, q and g are required, plus at least one of y and x.
        if (this.p == null || this.q == null || this.g == null) {
            throw new ExceptionUtil(280, "DSA key data is missing one or more parameters.");
        }
        if (this.y == null && this.keyValueX == null) {
            throw new ExceptionUtil(280, "DSA key data contained no public or private values.");
        }
        // If only the private value is known, y is derived as g^x mod p, so a private-only key
        // still yields a public key.
        if (this.y == null) {
            this.y = this.g.modPow(this.keyValueX, this.p);
        }

        // keySize is the bit length of p, for example 2048 for a 2048-bit modulus.
        this.keySize = this.p.bitLength();
        try {
            KeyFactory factory = getKeyFactory("DSA", provider);
            if (this.y != null) {
                DSAPublicKeySpec keySpec = new DSAPublicKeySpec(this.y, this.p, this.q, this.g);
                this.publicKey = factory.generatePublic(keySpec);
            }
            if (this.keyValueX != null) {
                DSAPrivateKeySpec keySpec = new DSAPrivateKeySpec(this.keyValueX, this.p, this.q, this.g);
                this.privateKey = factory.generatePrivate(keySpec);
            }
        } catch (Exception e) {
            throw new ExceptionUtil(280, "Could not validate DSA key data.");
        }
    }
}
