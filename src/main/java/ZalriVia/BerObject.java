package ZalriVia;

/**
 * ASN.1 element under the names the BerObject codecs use (hooks {@code decodeBody} and {@code skip}). A plain
 * instance is a generic element of any tag kept as raw content.
 */
class BerObject extends Asn1Element {

    public void encode(DerWriter w) throws DerException {
        encodeGeneric(w);
    }

    public int decode(byte[] b, int pos) throws DerException {
        return decodeElement(b, pos);
    }

    /** Content hook; by default calls {@link #skip}. */
    protected int decodeBody(byte[] b, int pos) {
        // A subclass that overrides decodeBody bypasses skip entirely.
        return skip(b, pos);
    }

    /** Skips the content (a subclass may consume nothing here and read its content itself). */
    protected int skip(byte[] b, int pos) {
        return decodeRemainder(b, pos);
    }

    @Override
    protected final int decodeContent(byte[] b, int pos) {
        // This is final, so subclasses change content decoding only through decodeBody or skip.
        return decodeBody(b, pos);
    }
}
