package ZalriVia;

/**
 * ASN.1 element for algorithm parameters, under the names those codecs use: the content hook is {@code decode}, so
 * the entry point is {@link #decodeFrom}.
 */
abstract class CipherAlgorithmBase extends Asn1Element {

    public void encode(Asn1Writer w) throws AsnException {
        encodeGeneric(w);
    }

    /** Reads the element at pos (header, then content through {@link #decode}); returns the position after it. */
    public int decodeFrom(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    /** Content hook; by default keeps the content raw. */
    protected int decode(byte[] b, int pos) {
        // Subclasses override this to read the content themselves.
        return decodeRemainder(b, pos);
    }

    /**
     * Final, so that subclasses hook in through decode, which decodeElement reaches by way of this
     * method.
     */
    @Override
    protected final int decodeContent(byte[] b, int pos) {
        return decode(b, pos);
    }
}
