package ZalriVia;

import java.io.ByteArrayOutputStream;

/**
 * The bytes of a file or stream read in chunks before they are sent (as a base64 SOAP parameter).
 */
public class AttachmentData {

    private final ByteArrayOutputStream data = new ByteArrayOutputStream();

    public void append(byte[] chunk) {
        // Writes the whole chunk; a null chunk throws NullPointerException.
        data.write(chunk, 0, chunk.length);
    }

    public byte[] getData() {
        // A new copy on each call, holding every chunk in order.
        return data.toByteArray();
    }

    public int getLength() {
        return data.size();
    }
}
