package ZalriVia;

/**
 * Accepts a range of bytes from a buffer.
 *
 */
interface ByteSink {
  /**
   * Receives length bytes of buffer, starting at offset.
   */
  void write(byte[] buffer, int offset, int length);
}
