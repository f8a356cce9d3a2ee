package ZalriVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The raw (stored) bytes of one entry: a window of an archive's source that keeps its own position, so several
 * entries can be read at once.
 */
public class EntryInputStream extends InputStream {

    private RandomAccessSource source;
    private long pos;
    private long remaining;

    public EntryInputStream(RandomAccessSource source, long pos, long len) {
        this.source = source;
        this.pos = pos;
        this.remaining = len;
    }

    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (remaining <= 0)
            return -1;
        // Seek on every call: streams of other entries share the source and move its position.
        source.seek(pos);
        int n = source.read(b, off, (int) Math.min(len, remaining));
        // Bytes still owed to the entry but none available means the archive is cut short.
        if (n <= 0)
            throw new ZipException(101, "Unexpected end of the archive.");
        pos += n;
        remaining -= n;
        return n;
    }

    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, remaining);
    }
}
