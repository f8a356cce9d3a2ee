package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * The data of an entry as it comes out of its stream, with its CRC-32 checked against the recorded one at the end.
 */
public class StoredInputStream extends ReadThroughStream {

    private CRC32 crc = new CRC32();
    private int expectedCrc;
    private boolean checkCrc;
    private boolean checked;

    /**
     * @param checkCrc false where the entry records no CRC (see ZipEntry.isStreamed)
     */
    public StoredInputStream(InputStream in, int expectedCrc, boolean checkCrc) {
        super(in);
        this.expectedCrc = expectedCrc;
        this.checkCrc = checkCrc;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        // A zero-byte read changes nothing. Only the first end of stream runs the check, so a read
        // after -1 returns -1 again without a second check.
        if (n > 0) {
            crc.update(b, off, n);
        } else if (n < 0 && checkCrc && !checked) {
            checked = true;
            // Compared as the low 32 bits, since the recorded CRC is held as a signed int.
            if ((int) crc.getValue() != expectedCrc)
                throw new ZipException(101, "CRC mismatch: the data is corrupt.");
        }
        return n;
    }
}
