package ZalriVia;

/**
 * The DER output buffer under the name the Asn1Object codecs (SequenceCodec) use.
 */
class Encoder extends DerWriter {
}
