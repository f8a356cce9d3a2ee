package ZalriVia;

/**
 * ASN.1 element under the names the FieldCodec codecs use (writer {@code writeTo}, hook {@code parseFrom},
 * {@code parseValue} for the rest of the content).
 */
class FieldCodec extends Asn1Element {

    public void writeTo(EncodeBuffer w) throws CertificateException {
        encodeGeneric(w);
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    /** Content hook; by default keeps the content raw. */
    protected int parseFrom(byte[] b, int pos) {
        return parseValue(b, pos);
    }

    /** Skips the rest of the content (and the end-of-contents octets of an indefinite length). */
    protected int parseValue(byte[] b, int pos) {
        return decodeRemainder(b, pos);
    }

    @Override
    protected final int decodeContent(byte[] b, int pos) {
        return parseFrom(b, pos);
    }
}
