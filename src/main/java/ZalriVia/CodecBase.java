package ZalriVia;

/**
 * Base of the message codecs.
 */
abstract class CodecBase {
}
