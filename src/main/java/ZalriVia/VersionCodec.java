package ZalriVia;

/**
 * First element of a SequenceCodec (a version or an identifier): an element of any tag kept as raw content.
 */
class VersionCodec extends Asn1Object {
}
