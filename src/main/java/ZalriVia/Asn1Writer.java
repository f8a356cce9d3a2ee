package ZalriVia;

/**
 * The DER output buffer under the name the ASN.1 parameter codecs (Rc2Cipher and its fields) use.
 */
class Asn1Writer extends DerWriter {
}
