package ZalriVia;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

/**
 * A ByteSink over an OutputStream. Writes hold a lock (the object given, or the sink) and, with auto-flush on, flush
 * the stream at once; a write error comes as an UncheckedIOException.
 */
class StreamByteSink implements ByteSink {

    private final OutputStream out;
    private final Object lock;
    private boolean autoFlush;

    /**
     * @param lock the object writes synchronize on, or null for this sink
     */
    StreamByteSink(OutputStream out, Object lock) {
        this.out = out;
        // A shared lock keeps writes through other sinks or writers on the same stream from
        // interleaving.
        this.lock = lock == null ? this : lock;
    }

    public void write(byte[] buffer, int offset, int length) {
        synchronized (lock) {
            try {
                out.write(buffer, offset, length);
                if (autoFlush) {
                    out.flush();
                }
            } catch (IOException e) {
                // write declares no IOException, so the failure travels unchecked with the
                // original as its cause.
                throw new UncheckedIOException(e);
            }
        }
    }

    public void setAutoFlush(boolean enabled) {
        autoFlush = enabled;
    }

    public void flush() throws IOException {
        synchronized (lock) {
            out.flush();
        }
    }

    public void close() throws IOException {
        synchronized (lock) {
            out.close();
        }
    }
}
