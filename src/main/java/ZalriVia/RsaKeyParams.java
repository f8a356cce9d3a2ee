package ZalriVia;

/**
 * The numbers of an RSA key as unsigned big-endian bytes; the private ones are null for a public
 * key, and the CRT ones may be null for a private key without them.
 */
class RsaKeyParams {

    /**
     * Unsigned: a value whose top bit is set has no leading zero byte, so read it with a positive
     * sign.
     */
    public byte[] modulus;

    public byte[] publicExponent;

    public byte[] privateExponent;

    public byte[] primeP;

    public byte[] primeQ;

    public byte[] primeExponentP;

    public byte[] primeExponentQ;

    public byte[] crtCoefficient;
}
