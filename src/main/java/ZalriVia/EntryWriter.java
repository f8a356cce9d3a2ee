package ZalriVia;

import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;

/**
 * Writes one entry into an archive being built: local header, data compressed (stored, deflate, bzip2) and, with
 * a password, encrypted with traditional zip encryption. Without a data descriptor the CRC and sizes are written
 * into the header afterwards.
 */
public class EntryWriter {

    private FileOutputStream out;
    private int level;
    private String charset;
    private boolean dataDescriptor;
    private boolean zip64;

    /**
     * @param level the deflate level, -1 for the default
     * @param charset the charset of names, empty for UTF-8
     */
    public EntryWriter(FileOutputStream out, int level, String charset) {
        this.out = out;
        this.level = level;
        this.charset = charset;
    }

    public void setDataDescriptor(boolean dataDescriptor) {
        this.dataDescriptor = dataDescriptor;
    }

    /**
     * Sizes go into a Zip64 record of the local header (the 32-bit fields hold all ones).
     */
    public void setZip64(boolean zip64) {
        this.zip64 = zip64;
    }

    /**
     * The MS-DOS date and time of a time in milliseconds, in local time; times before 1980 give 1980-01-01.
     */
    public static int toDosTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = c.get(Calendar.YEAR);
        if (year < 1980)
            return (1 << 21) | (1 << 16);
        // Bits 25-31 year since 1980, 21-24 month (Calendar counts from 0), 16-20 day, 11-15 hour,
        // 5-10 minute, 0-4 seconds halved.
        return ((year - 1980) << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DAY_OF_MONTH) << 16)
                | (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) >> 1);
    }

    /**
     * Little-endian, low byte first; bits above len bytes are dropped, so -1 with len 8 gives
     * eight 0xff bytes.
     */
    private static void le(byte[] b, int pos, long value, int len) {
        for (int i = 0; i < len; i++)
            b[pos + i] = (byte) (value >> (8 * i));
    }

    /**
     * Writes the entry. password null means no encryption; crc is the CRC-32 of the data if known, else -1 (it
     * must be known to encrypt without a data descriptor). Fills in the entry's method, flags, versions, CRC and
     * sizes.
     */
    public void write(ZipEntry entry, int method, InputStream data, byte[] password, long crc) throws IOException {
        if (method != 0 && method != 8 && method != 12)
            throw new ZipException(199, "Unsupported compression method");
        byte[] name = charset.equals("") ? NameMatcher.encodeDefault(entry.getName()) : NameMatcher.encode(entry.getName(), charset);
        // Bit 11 (0x800) marks names as UTF-8, so it is set only for that charset.
        boolean utf8 = charset.equals("") || charset.equalsIgnoreCase("UTF-8");
        int flags = (password != null ? 1 : 0) | (dataDescriptor ? 8 : 0) | (utf8 ? 0x800 : 0);
        // Tested in order: bzip2 needs 4.6 even with Zip64, then Zip64 4.5, deflate, encryption or
        // folders 2.0.
        int version = method == 12 ? 46 : zip64 ? 45 : (method == 8 || password != null || entry.getName().endsWith("/")) ? 20 : 10;
        entry.setMethod(method);
        entry.setFlags(flags);
        entry.setVersionNeeded(version);
        entry.setVersionMadeBy(version);
        entry.setEncrypted(password != null);
        entry.setZip64(zip64);

        // Start of the local header, kept so CRC and sizes can be written back.
        long headerPos = out.getChannel().position();
        // 30 fixed bytes, the name, then a 20-byte Zip64 extra field: id, length, two 8-byte
        // sizes.
        byte[] header = new byte[30 + name.length + (zip64 ? 20 : 0)];
        le(header, 0, 0x04034b50, 4);
        le(header, 4, version, 2);
        le(header, 6, flags, 2);
        le(header, 8, method, 2);
        // CRC and sizes at offsets 14-25 stay zero here; they are patched below or follow in a
        // descriptor.
        le(header, 10, entry.getDosTimeRaw(), 4);
        le(header, 26, name.length, 2);
        System.arraycopy(name, 0, header, 30, name.length);
        if (zip64) {
            le(header, 18, -1L, 8);
            le(header, 28, 20, 2);
            // Extra field id 1 is Zip64, holding 16 bytes of sizes.
            le(header, 30 + name.length, 1, 2);
            le(header, 32 + name.length, 16, 2);
        }
        out.write(header);

        final long[] written = new long[1];
        // Counts bytes as they reach the file, after compression and encryption; close is empty so
        // finishing a compressor leaves the archive open.
        OutputStream sink = new FilterOutputStream(out) {
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                written[0] += len;
            }

            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            public void close() {
            }
        };
        if (password != null)
            sink = encrypt(sink, password, dataDescriptor ? (entry.getDosTimeRaw() >> 8) : (int) (crc >>> 24));
        Deflater deflater = null;
        OutputStream compressor = sink;
        if (method == 8) {
            // nowrap gives raw deflate without the zlib header or checksum, as zip entries store
            // it.
            deflater = new Deflater(level, true);
            compressor = new DeflaterOutputStream(sink, deflater, 4096);
        } else if (method == 12) {
            compressor = new BZip2CompressorOutputStream(sink);
        }
        CRC32 sum = new CRC32();
        long size = 0;
        byte[] buffer = new byte[8192];
        int n;
        while ((n = data.read(buffer)) > 0) {
            sum.update(buffer, 0, n);
            compressor.write(buffer, 0, n);
            size += n;
        }
        if (method == 8) {
            ((DeflaterOutputStream) compressor).finish();
            deflater.end();
        } else if (method == 12) {
            ((BZip2CompressorOutputStream) compressor).finish();
        }
        compressor.flush();
        entry.setCrc(sum.getValue());
        entry.setUncompressedSize(size);
        // Includes the 12-byte encryption header, which zip counts in the compressed size.
        entry.setCompressedSize(written[0]);

        byte[] fields = new byte[zip64 ? 20 : 12];
        le(fields, 0, sum.getValue(), 4);
        le(fields, 4, written[0], zip64 ? 8 : 4);
        le(fields, zip64 ? 12 : 8, size, zip64 ? 8 : 4);
        if (dataDescriptor) {
            byte[] signature = new byte[4];
            le(signature, 0, 0x08074b50, 4);
            out.write(signature);
            out.write(fields);
        } else if (zip64) {
            // Zip64: only the CRC goes at 14; the 32-bit sizes keep all ones and real ones follow
            // the extra field's 4-byte head, uncompressed first.
            out.getChannel().write(ByteBuffer.wrap(fields, 0, 4), headerPos + 14);
            byte[] sizes = new byte[16];
            le(sizes, 0, size, 8);
            le(sizes, 8, written[0], 8);
            out.getChannel().write(ByteBuffer.wrap(sizes), headerPos + 34 + name.length);
        } else {
            out.getChannel().write(ByteBuffer.wrap(fields), headerPos + 14);
        }
    }

    /**
     * Traditional zip encryption: 11 random bytes and the check byte, then the data.
     */
    private static OutputStream encrypt(OutputStream sink, byte[] password, int check) throws IOException {
        final ZipCryptoInputStream.Keys keys = new ZipCryptoInputStream.Keys(password);
        OutputStream encrypted = new FilterOutputStream(sink) {
            public void write(byte[] b, int off, int len) throws IOException {
                byte[] c = new byte[len];
                for (int i = 0; i < len; i++)
                    c[i] = (byte) keys.encrypt(b[off + i] & 0xff);
                out.write(c, 0, len);
            }

            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }
        };
        byte[] header = new byte[12];
        new SecureRandom().nextBytes(header);
        header[11] = (byte) check;
        encrypted.write(header, 0, 12);
        return encrypted;
    }
}
