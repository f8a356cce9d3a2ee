/*
 * Encodes and decodes a SEQUENCE, tag 0x30, holding an object identifier followed by content
 * explicitly tagged 0xa0. On decode only one identifier is accepted, and its content is read as
 * ContentData.
 */
package ZalriVia;

/**
 * Encodes and decodes a SEQUENCE of a content type identifier and explicitly tagged content.
 *
 */
class ContentTypeHandler extends BerObject {

    ObjectIdentifier contentType = new ObjectIdentifier();
    TaggedWrapper content = new TaggedWrapper(0xa0);

    public ContentTypeHandler() {
        super();
        this.tag = 0x30;
    }

    @Override
    public void encode(DerWriter writer) throws DerException {
        // The two parts are written to a separate writer and then wrapped in this object's tag
        // before being copied to the caller's writer.
        DerWriter wr = new DerWriter();
        this.contentType.encode(wr);
        this.content.encode(wr);
        wr.wrap(this.tag);
        writer.write(wr.toByteArray());
    }

    @Override
    protected int decodeBody(byte[] buffer, int pos) {
        // When a part is not yet complete, decoding stops and returns the position reached so far.
        pos = this.contentType.decode(buffer, pos);
        if (!this.contentType.complete) {
            return pos;
        }
        if (this.contentType.oid.equals("1.2.840.113549.1.9.22.1")) {
            pos = this.content.decodeWith(buffer, pos, new ContentData());
            if (!this.content.complete) {
                return pos;
            }
        } else {
            // Any other content type is refused.
            throw new DerException(224, "Unrecognized Content-Type object identifier " + this.contentType.oid);
        }
        return this.decodeRemainder(buffer, pos);
    }

}
