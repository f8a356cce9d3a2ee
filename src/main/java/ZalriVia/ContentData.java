package ZalriVia;

/**
 * OCTET STRING content of a certificate bag: the DER encoding of an X.509 certificate, in {@code content}.
 */
class ContentData extends BerObject {

    ContentData() {
        // 4 is the universal OCTET STRING tag.
        tag = 4;
    }
}
