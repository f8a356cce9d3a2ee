package ZalriVia;

/**
 * Last element of a SequenceCodec (the value after the optional flag): an element of any tag kept as raw content.
 */
class TailCodec extends Asn1Object {
}
