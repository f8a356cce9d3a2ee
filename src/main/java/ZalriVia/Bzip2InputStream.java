package ZalriVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * The data of a BZip2 entry (method 12).
 */
public class Bzip2InputStream extends DecompressingInputStream {

    public Bzip2InputStream(InputStream in, Bzip2Decoder decoder, int bufferSize, int expectedCrc, boolean checkCrc) throws IOException {
        super(in, decoder, bufferSize, expectedCrc, checkCrc);
    }
}
