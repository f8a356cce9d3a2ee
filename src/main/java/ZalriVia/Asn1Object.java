package ZalriVia;

/**
 * ASN.1 element under the names the Asn1Object codecs use (entry {@code decode}, hook {@code decodeBody}). A plain
 * instance is a generic element of any tag, such as an optional BOOLEAN flag, kept as raw content.
 */
class Asn1Object extends Asn1Element {

    public boolean isPresent() {
        return present;
    }

    /** Marks an optional element present or absent; its parent encodes and decodes it only when present. */
    public void setValue(boolean present) {
        // Only the flag changes; the content stays as it was.
        this.present = present;
    }

    /** Sets the content to length zero octets, the value encoded until a decode replaces it. */
    public void setLength(int length) {
        // The octets are all zero; a length of 0 gives empty content.
        content = new byte[length];
        contentLength = length;
    }

    public void encode(Encoder out) throws EncodingException {
        encodeGeneric(out);
    }

    public int decode(byte[] b, int pos) {
        return decodeElement(b, pos);
    }

    /** Content hook; by default keeps the content raw. */
    protected int decodeBody(byte[] b, int pos) {
        return decodeRemainder(b, pos);
    }

    /**
     * This is final so that subclasses override decodeBody, keeping one hook name across this
     * codec family.
     */
    @Override
    protected final int decodeContent(byte[] b, int pos) {
        return decodeBody(b, pos);
    }

    /** Returns the identifier octet at pos inside this element's content, or -1 at its end. */
    protected int readFlagByte(byte[] b, int pos) {
        // This does not advance; the caller still reads the element at pos.
        return peekTag(b, pos);
    }
}
