package ZalriVia;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * A file attached to a message, sent base64-encoded. Its content type, when not given, is
 * guessed from the file name's extension.
 */
class Attachment extends MimePartHeader {

    private final String file;

    /**
     * @param file path of the file to attach
     * @param contentType its content type, or "" to guess it
     * @param data the content when there is no file, or null
     * @param name the file name the receiver sees, or "" for the file's own name
     */
    public Attachment(String file, String contentType, byte[] data, String name) {
        this.file = file;
        // Every attachment gets encoding 2, whatever its content.
        this.encoding = 2;
        this.contentType = contentType;
        if (contentType.length() == 0) {
            // Guessed from the path's own file name, not from the name given. An unknown extension
            // gives null, hence application/octet-stream.
            String guess = URLConnection.guessContentTypeFromName(getGeneratedName());
            this.contentType = guess == null ? "application/octet-stream" : guess;
        }
        // Data is kept only when given. getContent returns it only when the file path is empty.
        if (data != null) {
            this.content = data;
        }
        this.fileName = name.length() > 0 ? name : getGeneratedName();
    }

    /** The file's own name, without its directory. */
    public String getGeneratedName() {
        return new File(file).getName();
    }

    /** @throws DerException 304 when the file cannot be read. */
    @Override
    public byte[] getContent() throws DerException {
        // A file is read afresh on each call, so changes made to it after construction are sent.
        if (file.length() == 0) {
            return content;
        }
        try {
            return Files.readAllBytes(new File(file).toPath());
        } catch (IOException e) {
            throw new DerException(e, 304, "Could not read \"" + file + "\": " + DerException.describe(e));
        }
    }
}
