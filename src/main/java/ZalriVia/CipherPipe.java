package ZalriVia;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The stream engine of a cipher output stream: the bytes written go through a cipher transform into a ByteSink.
 * Whole blocks go through update as they come, but the last one to two blocks (at least one byte more than a
 * block) wait, so that finish gives doFinal the padding to add or strip; a transform that needs the whole message
 * gets it all at finish. With no transform the bytes pass unchanged.
 */
class CipherPipe {

    private final ByteSink sink;
    private final CipherEngine transform;
    /**
     * The bytes waiting for the transform. The array starts at 64 bytes and grows as writes need.
     */
    private byte[] held = new byte[64];
    private int heldLength;
    /** The stream's operation, a StreamModes code. */
    private int operation;

    /** A pipe that passes the bytes unchanged. */
    CipherPipe(ByteSink sink) {
        this(sink, null);
    }

    CipherPipe(ByteSink sink, CipherEngine transform) {
        this.sink = sink;
        this.transform = transform;
    }

    /**
     * Sets the stream's operation, a StreamModes code (encrypt, decrypt, hash); the transform set at construction
     * is what runs.
     */
    void setOption(int option) {
        operation = option;
    }

    /** Sends length bytes of data through the transform; the bytes it has ready go on to the sink. */
    void update(byte[] data, int offset, int length) throws IOException {
        if (transform == null) {
            put(data, offset, length);
            return;
        }
        // Grows to at least double the size, so a run of small writes does not copy the buffer on
        // every call.
        if (heldLength + length > held.length) {
            held = java.util.Arrays.copyOf(held, Math.max(2 * held.length, heldLength + length));
        }
        System.arraycopy(data, offset, held, heldLength, length);
        heldLength += length;
        // A one-shot or CTS transform gets nothing until finish.
        if (transform.isWholeMessage()) {
            return;
        }
        int blockSize = transform.getBlockSize();
        // Only whole blocks go on, and at least blockSize + 1 bytes stay behind. With an 8-byte
        // block and 20 held bytes, (20 - 9) / 8 * 8 = 8 go and 12 stay. With 17 held bytes, 8 go
        // and 9 stay. With 16 held bytes, none go.
        int count = heldLength > blockSize ? (heldLength - blockSize - 1) / blockSize * blockSize : 0;
        if (count > 0) {
            // Two spare blocks of room beyond count for whatever the transform emits.
            byte[] out = new byte[count + 2 * blockSize];
            int written;
            try {
                written = transform.update(held, 0, count, out, 0);
            } catch (Exception e) {
                throw failure(e);
            }
            // The held bytes shift down only after update succeeded, so a failed update leaves
            // them all in place.
            heldLength -= count;
            System.arraycopy(held, count, held, 0, heldLength);
            put(out, 0, written);
        }
    }

    /** Ends the message: the held bytes go through the transform's doFinal and on to the sink. */
    void finish() throws IOException {
        if (transform == null) {
            return;
        }
        byte[] out;
        try {
            out = transform.doFinal(held, 0, heldLength);
        } catch (Exception e) {
            throw failure(e);
        }
        // Emptied so that a later finish runs doFinal on no input.
        heldLength = 0;
        put(out, 0, out.length);
    }

    /**
     * Sends on what is ready. Nothing is: update sends every byte it can, and the held bytes must wait for a whole
     * block or for finish.
     */
    void flush() {
    }

    /** Writes one byte straight to the sink, around the transform. */
    void emit(int c) throws IOException {
        put(new byte[] {(byte) c}, 0, 1);
    }

    private void put(byte[] data, int offset, int length) throws IOException {
        try {
            sink.write(data, offset, length);
        } catch (UncheckedIOException e) {
            // The sink reports I/O errors unchecked. Here they surface as the IOException this
            // method declares.
            throw e.getCause();
        }
    }

    /** The transform's error as an unchecked one. */
    private static RuntimeException failure(Exception e) {
        // Runtime exceptions pass unchanged. Checked ones are wrapped, with the original kept as
        // the cause.
        return e instanceof RuntimeException ? (RuntimeException) e : new CryptoException(DerException.describe(e), e);
    }
}
