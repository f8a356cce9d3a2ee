package ZalriVia;

import java.io.OutputStream;

/**
 * An output stream that decrypts what is written to it with a cipher transform and writes the
 * plain bytes to another stream; closing it strips the padding of the last block and closes that
 * stream.
 */
class DecryptingOutputStream extends CipherOutputStreamBase {

    DecryptingOutputStream(OutputStream out, CipherEngine decryptor) {
        // The sink is made first because the pipe writes into it.
        sink = new StreamByteSink(out, null);
        cipher = new CipherPipe(sink, decryptor);
        // The mode is set before any byte can be written.
        cipher.setOption(StreamModes.DECRYPT);
    }
}
