package ZalriVia;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Base of the zip entry streams that check or decrypt what they read: a single byte and skip are
 * read through read(byte[], int, int) instead of the underlying stream, and marks are not supported.
 */
public abstract class ReadThroughStream extends FilterInputStream {

    protected ReadThroughStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        // A read of 0 or -1 bytes counts as end of stream.
        return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
    }

    public long skip(long n) throws IOException {
        byte[] buffer = new byte[4096];
        long done = 0;
        while (done < n) {
            int r = read(buffer, 0, (int) Math.min(buffer.length, n - done));
            // At end of stream this returns the bytes skipped so far, which may be fewer than n.
            if (r < 0)
                break;
            done += r;
        }
        return done;
    }

    public boolean markSupported() {
        // Bytes pass through a check or decryption as they are read, so the stream cannot go back
        // to a mark.
        return false;
    }
}
