package ZalriVia;

/**
 * The DER output buffer under the name the BerElement codecs (NullValue) use.
 */
class BerWriter extends DerWriter {
}
