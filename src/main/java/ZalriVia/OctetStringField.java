/*
 * Holds the raw bytes of an OCTET STRING: encode writes value as the content under tag 4, and
 * decoding replaces value with the content bytes read.
 */
package ZalriVia;

/**
 * ASN.1 OCTET STRING (primitive form).
 */
class OctetStringField extends Asn1Element {

    byte[] value = new byte[0];

    OctetStringField() {
        tag = 4;
    }

    public void encode(DerWriter w) {
        w.writeElement(tag, value);
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    @Override
    protected int decodeContent(byte[] b, int pos) {
        int end = decodeRemainder(b, pos);
        value = content;
        return end;
    }
}
