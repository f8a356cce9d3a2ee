/*
 * Encodes and decodes a DER INTEGER (tag 2) held in an int; encode writes the minimal
 * two's-complement bytes that BigInteger produces.
 */
package ZalriVia;

import java.math.BigInteger;

/**
 * ASN.1 INTEGER that fits 32 bits.
 */
class IntegerField extends Asn1Element {

    int value;

    IntegerField() {
        tag = 2;
    }

    public void encode(DerWriter w) {
        w.writeElement(tag, BigInteger.valueOf(value).toByteArray());
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    @Override
    protected int decodeContent(byte[] b, int pos) {
        int end = decodeRemainder(b, pos);
        // bitLength leaves out the sign bit, so 31 is the int range: content 00 80 00 00 00 is
        // 2^31, has bit length 32 and is rejected.
        if (content.length == 0 || new BigInteger(content).bitLength() > 31) {
            throw new AsnException(447, "Error decoding: INTEGER is empty or does not fit 32 bits.");
        }
        value = new BigInteger(content).intValue();
        return end;
    }
}
