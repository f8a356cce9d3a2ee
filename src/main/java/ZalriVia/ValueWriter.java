package ZalriVia;

/**
 * The DER output buffer under the name the WriterBase writers (ProtocolVersionWriter) use.
 */
class ValueWriter extends DerWriter {
}
