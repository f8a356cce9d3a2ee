package ZalriVia;

import java.io.IOException;
import java.io.InputStream;

/**
 * A compression method of zip entries: turns the compressed bytes into the stream of the original ones.
 */
public interface StreamDecoder {

    InputStream decode(InputStream compressed, int bufferSize) throws IOException;
}
