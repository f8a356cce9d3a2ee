package ZalriVia;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A file to write into an archive: its entry name and settings, and where its data comes from (a file on disk, a
 * text, or a stream read once).
 */
public class FileBase {

    private String name = "";
    private String path = "";
    private String content;
    private InputStream stream;
    private String comment = "";
    private int method = 8;
    private String password = "";
    private long crc = -1;
    private long timestamp = System.currentTimeMillis();

    public FileBase() {
    }

    /**
     * The file of that path; its entry is named after the file (a directory's name ends in '/').
     */
    public FileBase(String fileName) {
        File f = new File(fileName);
        path = fileName;
        name = f.getName() + (f.isDirectory() ? "/" : "");
        timestamp = f.lastModified();
    }

    /**
     * An entry holding the text, in UTF-8.
     */
    public FileBase(String fileName, String fileContent) {
        name = fileName;
        content = fileContent;
    }

    public FileBase(String fileName, InputStream is) {
        name = fileName;
        stream = is;
    }

    public String getName() {
        return name;
    }

    /**
     * The file on disk that holds the data; empty when the data is a text or a stream.
     */
    public String getPath() {
        return path;
    }

    /**
     * The data: the file, the text, or the stream (which can be read only once).
     */
    public InputStream openStream() throws IOException {
        if (path.length() > 0)
            return new FileInputStream(path);
        if (content != null)
            return new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
        return stream != null ? stream : new ByteArrayInputStream(new byte[0]);
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * The compression method: 0 stored, 8 deflate (the default), 12 bzip2.
     */
    public int getMethod() {
        return method;
    }

    public void setMethod(int method) {
        this.method = method;
    }

    public boolean isDirectory() {
        return name.endsWith("/");
    }

    /**
     * The size of the data; -1 for a stream.
     */
    public long getSize() {
        if (path.length() > 0)
            return new File(path).length();
        if (content != null)
            return content.getBytes(StandardCharsets.UTF_8).length;
        return -1;
    }

    /**
     * Traditional zip encryption is used when a password is set.
     */
    public boolean isEncrypted() {
        return password.length() > 0;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * MS-DOS attributes for the central directory: 0x10 for a directory.
     */
    public int getAttributes() {
        return isDirectory() ? 0x10 : 0;
    }

    /**
     * The CRC-32 of the data once written (or given beforehand); -1 while unknown.
     */
    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    /**
     * Modification time in milliseconds: the file's, else when this object was made.
     */
    public long getTimestamp() {
        return timestamp;
    }
}
