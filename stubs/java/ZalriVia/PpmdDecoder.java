/* STAND-IN for a PPMd decoder, which no package serves (see README). */
package ZalriVia;

import java.io.InputStream;

/**
 * PPMd variant I revision 1 (method 98). No Java decoder for it is at hand (commons-compress has none), so an entry
 * compressed with it is reported as of an unsupported method.
 */
public class PpmdDecoder implements StreamDecoder {

    /**
     * @param compressedSize the size of the entry's compressed data
     */
    public PpmdDecoder(long compressedSize) {
    }

    public InputStream decode(InputStream compressed, int bufferSize) throws ZipException {
        throw new ZipException(199, "Unsupported compression method");
    }
}
