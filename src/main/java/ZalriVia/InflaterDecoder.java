/*
 * Wraps a compressed stream so reads return inflated bytes; closing it also ends the inflater,
 * which frees its native memory.
 */
package ZalriVia;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Deflate (method 8): raw deflate data with the JDK's Inflater.
 */
public class InflaterDecoder implements StreamDecoder {

    public InputStream decode(InputStream compressed, int bufferSize) {
        // true selects nowrap mode: the data carries no zlib header or checksum.
        final Inflater inflater = new Inflater(true);
        return new InflaterInputStream(compressed, inflater, bufferSize) {
            public void close() throws IOException {
                super.close();
                inflater.end();
            }
        };
    }
}
