/*
 * Passes written bytes through a CipherPipe into a StreamByteSink that wraps the target stream.
 * The first write calls onStart once. Close runs cipher.finish, then onFinish, then flushes and
 * closes the sink. writeRaw lets subclasses emit bytes through the same pipe. After close, write
 * and flush throw, while a second close returns at once.
 */
package ZalriVia;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that passes written bytes through a CipherPipe into a ByteSink.
 */
class CipherOutputStreamBase extends OutputStream {
  protected CipherPipe cipher = null;
  
  protected ByteSink sink = null;
  
  /**
   * Records that onStart has run, so the hook fires once, before the first update.
   */
  protected boolean started = false;
  
  boolean closed = true;
  
  public CipherOutputStreamBase() {
    sink = null;
    cipher = null;
    closed = false;
  }
  
  public CipherOutputStreamBase(OutputStream out) {
    sink = new StreamByteSink(out, null);
    cipher = new CipherPipe(sink);
    started = false;
    closed = false;
  }
  
  void setAutoFlush(boolean enabled) {
    if (sink != null)
      sink.setAutoFlush(enabled);
  }
  
  void setOption(int option) {
    cipher.setOption(option);
  }
  
  protected void onStart()
  throws IOException
  {
  }
  
  protected void onFinish()
  throws IOException
  {
  }
  
  @Override
  public void write(int b)
  throws IOException
  {
    byte[] buffer = new byte[1];
    
    buffer[0] = (byte) b;
    
    write(buffer, 0, 1);
  }
  
  @Override
  public void write(byte[] b)
  throws IOException
  {
    write(b, 0, b.length);
  }
  
  @Override
  public void write(byte[] b, int off, int len)
  throws IOException
  {
    if (closed)
      throw new IOException("Output stream was already closed.");
    
    // Example: off 2 and len 4 on a 5-byte array gives 6 > 5, so the call throws.
    if (off < 0 || off + len > b.length)
      throw new ArrayIndexOutOfBoundsException("Array index out of bounds.");
    
    if (!started) {
      onStart();
      started = true;
    }
    
    cipher.update(b, off, len);
  }
  
  @Override
  public void close()
  throws IOException
  {
    if (closed)
      return;
    
    // A stream closed without any write still gets the start hook before the cipher is finished.
    if (!started)
      onStart();
    
    cipher.finish();
    
    onFinish();
    
    sink.flush();
    sink.close();
    
    // Set only after every step has succeeded, so a close that throws leaves the stream marked
    // open.
    closed = true;
  }
  
  @Override
  public void flush()
  throws IOException
  {
    if (closed)
      throw new IOException("Output stream was already closed.");
    
    // Output buffered in the pipe is pushed to the sink before the sink itself is flushed.
    cipher.flush();
    sink.flush();
  }
  
  protected void writeRaw(int c)
  throws IOException
  {
    cipher.emit(c);
  }
}
