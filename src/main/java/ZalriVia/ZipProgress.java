package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Follows and serves a rewrite of an archive: it is asked whether to go on, told of progress, and writes the new
 * entries. entries holds the FileBase of each entry of the archive (those given as replacements supply their data
 * when they name no file).
 */
public class ZipProgress {

    /** Total size of the data being written; above about 4 GB entries are written with Zip64 fields. */
    public long totalSize;
    /** The FileBase of each entry, by entry index. */
    public Vector entries = new Vector();
    /** When true, new entries are only measured (CRC and size), not written. */
    public boolean dryRun;
    /** The deflate level of new entries, -1 for the default. */
    public int level = -1;

    /**
     * Hook: true stops the rewrite (the archive is left as it was).
     */
    public boolean isCancelled() {
        return false;
    }

    /**
     * Hook, called as data is copied.
     */
    public void reportProgress(int percent) {
    }

    /**
     * True: the new archive is copied over the old one, which works across file systems; a monitor that knows the
     * temporary folder is on the archive's file system may answer false to have it renamed.
     */
    public boolean isCopyRequired() {
        return true;
    }

    public int getWriteOptions() {
        return level;
    }

    private InputStream open(String name, String path) throws IOException {
        // A non-empty path wins; otherwise the first FileBase with an exactly equal name supplies
        // the data.
        if (path != null && path.length() > 0)
            return new FileInputStream(path);
        for (int i = 0; i < entries.size(); i++) {
            FileBase file = (FileBase) entries.get(i);
            // Null slots in entries are skipped.
            if (file != null && file.getName().equals(name))
                return file.openStream();
        }
        // With no file and no matching FileBase, the rewrite stops here with code 199.
        throw new ZipException(199, "No data for entry " + name + ".");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        // The loop stops on 0 as well as -1. The stream is closed here.
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /**
     * Writes one entry (local header and data) through the writer and returns it as the central directory will
     * describe it. size is the data's size (-1 if unknown): past 32 bits the entry gets Zip64 fields. crc is the
     * data's CRC-32 if known, else -1; encryption needs it first, so then the data is read into memory to compute it.
     */
    public ZipEntry addEntry(String name, String path, String comment, int method, boolean directory, long size, EntryWriter writer,
            boolean encrypted, String password, int attributes, long crc, long time) throws IOException {
        // A directory name always ends in "/"; one already ending in "/" is kept.
        ZipEntry entry = new ZipEntry(directory && !name.endsWith("/") ? name + "/" : name);
        entry.setComment(comment);
        // 0x10 is the MS-DOS directory attribute bit.
        entry.setExternalAttributes(directory ? attributes | 0x10 : attributes);
        entry.setDosTime(EntryWriter.toDosTime(time));
        // 0xffffffff marks a Zip64 field in the headers, so sizes from that value up switch the
        // writer to Zip64.
        if (size > 0xfffffffeL)
            writer.setZip64(true);
        InputStream data = directory ? new ByteArrayInputStream(new byte[0]) : open(name, path);
        // A dry run only reads the data: it records the CRC and uncompressed size, and the writer
        // is never called.
        if (dryRun) {
            CRC32 sum = new CRC32();
            byte[] buffer = new byte[8192];
            long length = 0;
            int n;
            while ((n = data.read(buffer)) > 0) {
                sum.update(buffer, 0, n);
                length += n;
            }
            data.close();
            entry.setCrc(sum.getValue());
            entry.setUncompressedSize(length);
            return entry;
        }
        // The whole entry is held in memory here, so a large unknown-CRC encrypted entry costs its
        // full size.
        if (encrypted && crc < 0) {
            byte[] all = readAll(data);
            CRC32 sum = new CRC32();
            sum.update(all, 0, all.length);
            crc = sum.getValue();
            // The original stream was used up by readAll, so the buffered bytes take its place.
            data = new ByteArrayInputStream(all);
        }
        try {
            // Directories are always written with method 0. The password is UTF-8 and is passed
            // only when encrypting.
            writer.write(entry, directory ? 0 : method, data, encrypted ? password.getBytes(StandardCharsets.UTF_8) : null, crc);
        } finally {
            data.close();
        }
        return entry;
    }
}
