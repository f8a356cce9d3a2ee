package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Growable byte buffer that the data of collected chunks is appended to.
 */
class ChunkBuffer extends ByteArrayOutputStream {

    /** Appends all of b. */
    public void append(byte[] b) throws IOException {
        // The buffer grows as needed; no IOException arises here.
        write(b);
    }
}
