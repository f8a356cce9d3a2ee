package ZalriVia;

import java.io.IOException;

/**
 * Accepts a range of bytes from a buffer.
 *
 */
interface ByteSink {
  /**
   * Receives length bytes of buffer, starting at offset.
   */
  void write(byte[] buffer, int offset, int length);

  /**
   * With auto-flush on, each write is passed on at once.
   */
  void setAutoFlush(boolean enabled);

  void flush() throws IOException;

  void close() throws IOException;
}
