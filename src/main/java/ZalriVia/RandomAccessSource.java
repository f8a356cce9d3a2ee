package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * The bytes of an archive with a position: a file, or bytes in memory (a stream is read into memory whole).
 */
public class RandomAccessSource {

    private RandomAccessFile file;
    private byte[] data;
    private long pos;

    public RandomAccessSource(File f, String mode) throws IOException {
        file = new RandomAccessFile(f, mode);
    }

    public RandomAccessSource(byte[] data) {
        this.data = data;
    }

    public RandomAccessSource(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // Stops at the first read that returns 0 or -1; the stream is left open.
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        data = out.toByteArray();
    }

    public boolean isFileBacked() {
        return file != null;
    }

    public long length() throws IOException {
        return file != null ? file.length() : data.length;
    }

    public long position() throws IOException {
        return file != null ? file.getFilePointer() : pos;
    }

    public void seek(long position) throws IOException {
        if (file != null)
            file.seek(position);
        else
            pos = position;
    }

    public void skip(long n) throws IOException {
        // No bounds check: the new position may be past the end or negative.
        seek(position() + n);
    }

    /**
     * Reads one byte; past the end it throws EOFException.
     */
    public byte readByte() throws IOException {
        if (file != null)
            return file.readByte();
        if (pos >= data.length)
            throw new java.io.EOFException();
        return data[(int) pos++];
    }

    /**
     * Reads up to len bytes and returns how many were read: fewer only at the end, 0 there.
     */
    public int read(byte[] buffer, int off, int len) throws IOException {
        if (file == null) {
            // Clamped at 0 when pos is past the end; for example 10 bytes at pos 12 read none.
            int n = (int) Math.max(0, Math.min(len, data.length - pos));
            System.arraycopy(data, (int) pos, buffer, off, n);
            pos += n;
            return n;
        }
        int total = 0;
        // Loops because RandomAccessFile.read may return fewer bytes than asked before the end.
        while (total < len) {
            int n = file.read(buffer, off + total, len - total);
            if (n < 0)
                break;
            total += n;
        }
        return total;
    }

    public void close() throws IOException {
        // A source in memory holds nothing to release.
        if (file != null)
            file.close();
    }
}
