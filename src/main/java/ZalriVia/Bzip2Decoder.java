package ZalriVia;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

/**
 * BZip2 (method 12), on commons-compress.
 */
public class Bzip2Decoder implements StreamDecoder {

    public InputStream decode(InputStream compressed, int bufferSize) throws IOException {
        return new BZip2CompressorInputStream(new BufferedInputStream(compressed, bufferSize));
    }
}
