/*
 * Wraps the compressed stream in a BufferedInputStream of bufferSize bytes, which must be
 * positive, and returns a commons-compress stream that inflates Deflate64 data as it is read.
 */
package ZalriVia;

import java.io.BufferedInputStream;
import java.io.InputStream;

import org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream;

/**
 * Deflate64 (method 9), on commons-compress.
 */
public class Deflate64Decoder implements StreamDecoder {

    public InputStream decode(InputStream compressed, int bufferSize) {
        return new Deflate64CompressorInputStream(new BufferedInputStream(compressed, bufferSize));
    }
}
