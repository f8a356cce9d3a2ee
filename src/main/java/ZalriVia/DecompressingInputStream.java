package ZalriVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a compressed entry: its decoder's output, with the CRC-32 checked at the end.
 */
public class DecompressingInputStream extends StoredInputStream {

    public DecompressingInputStream(InputStream in, StreamDecoder decoder, int bufferSize, int expectedCrc, boolean checkCrc) throws IOException {
        // The decoder wraps the raw stream, so the CRC is checked over the decoded bytes.
        super(decoder.decode(in, bufferSize), expectedCrc, checkCrc);
    }
}
