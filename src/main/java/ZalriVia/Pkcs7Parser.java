package ZalriVia;

/**
 * Reads a PKCS#7 / CMS ContentInfo (RFC 5652 §3) in DER or BER: SEQUENCE { contentType OBJECT IDENTIFIER,
 * content [0] EXPLICIT ANY OPTIONAL }. SignedData content is decoded into a {@link SignedData}; for any other
 * content type {@code contentInfo.content} stays null.
 */
class Pkcs7Parser {

    static final String SIGNED_DATA = "1.2.840.113549.1.7.2";

    ContentInfo contentInfo = new ContentInfo();

    /** Decodes the ContentInfo at the start of data. */
    public void decode(byte[] data) {
        // A new ContentInfo so a second decode does not keep the content of the first.
        contentInfo = new ContentInfo();
        contentInfo.decode(data, 0);
    }

    /** The ContentInfo SEQUENCE. */
    static class ContentInfo extends BerObject {

        ObjectIdentifier contentType = new ObjectIdentifier();
        /** The decoded content: a SignedData, or null. */
        Object content;

        ContentInfo() {
            // 0x30 is the SEQUENCE tag.
            tag = 0x30;
        }

        @Override
        protected int decodeBody(byte[] b, int pos) {
            pos = contentType.decode(b, pos);
            // Only SignedData is decoded; present is false when there is no content type.
            if (contentType.present && SIGNED_DATA.equals(contentType.oid)) {
                SignedData signedData = new SignedData();
                // The content sits in the [0] EXPLICIT wrapper, tag 0xA0.
                pos = new TaggedWrapper(0xa0).decodeWith(b, pos, signedData);
                // An incomplete SignedData leaves content null, though pos has still moved past
                // it.
                if (signedData.complete) {
                    content = signedData;
                }
            }
            return decodeRemainder(b, pos);
        }
    }
}
