package ZalriVia;

/**
 * One entry of a directory listing (NLST, LIST, MLSD or MLST): the line the server sent and what
 * was parsed from it.
 */
public class ListEntry {

    private final String entry;

    private final String fileName;

    private final boolean directory;

    private final long fileSize;

    private final String fileTime;

    /**
     * Values are stored as given and never change. All parsing happens before this point.
     */
    public ListEntry(String entry, String fileName, boolean directory, long fileSize, String fileTime) {
        this.entry = entry;
        this.fileName = fileName;
        this.directory = directory;
        this.fileSize = fileSize;
        this.fileTime = fileTime;
    }

    /** The line as the server sent it. */
    public String getEntry() {
        return entry;
    }

    public String getFileName() {
        return fileName;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * The size parsed from the listing line.
     */
    public long getFileSize() {
        return fileSize;
    }

    /** The time as the listing gives it (MLSD: the "modify" fact, YYYYMMDDHHMMSS). */
    public String getFileTime() {
        return fileTime;
    }
}
