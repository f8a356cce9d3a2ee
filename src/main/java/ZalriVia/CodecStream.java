package ZalriVia;

/**
 * Stream side of a message codec: where a codec writes its own information and reads and writes messages.
 */
abstract class CodecStream {
}
