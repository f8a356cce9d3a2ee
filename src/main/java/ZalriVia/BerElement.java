package ZalriVia;

/**
 * ASN.1 element under the names the BerElement codecs use (writer {@code writeTo}, hook {@code decodeNull}).
 */
class BerElement extends Asn1Element {

    public void writeTo(BerWriter w) throws PacketException {
        encodeGeneric(w);
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    /** Content hook; by default keeps the content raw. */
    protected int decodeNull(byte[] b, int pos) {
        return decodeRemainder(b, pos);
    }

    @Override
    protected final int decodeContent(byte[] b, int pos) {
        // This is final, so a subclass changes content decoding only through decodeNull.
        return decodeNull(b, pos);
    }
}
