package ZalriVia;

/**
 * The library's hash (not java.security.MessageDigest): the base of every digest and MAC. A subclass supplies three
 * hooks: {@link #reset()} starts a message, {@link #update(byte[], int, int)} adds bytes, {@link #digest()} pads and
 * finishes it. Callers feed and finish messages through the {@link HashAlgorithm} methods or {@link #digest(byte[])};
 * after each finished message the digest is reset and ready for the next.
 */
abstract class MessageDigest implements HashAlgorithm {

    /** The size of the hash in bits. */
    protected int hashSize;

    /** The hash of the last finished message. */
    protected byte[] hashValue;

    public abstract void reset();

    /** Adds length bytes of data, from offset, to the message. */
    protected abstract void update(byte[] data, int offset, int length);

    /** Pads and finishes the message and returns its hash. */
    protected abstract byte[] digest();

    public int getDigestSize() {
        return hashSize;
    }

    public byte[] getHash() {
        // A copy, so a caller cannot change the stored hash.
        return hashValue == null ? null : hashValue.clone();
    }

    public int transformBlock(byte[] input, int offset, int length, byte[] output, int outputOffset) {
        update(input, offset, length);
        // Copies unless output is the same array at the same offset, where the bytes already sit
        // in place.
        if (output != null && (output != input || offset != outputOffset)) {
            System.arraycopy(input, offset, output, outputOffset, length);
        }
        return length;
    }

    public byte[] transformFinalBlock(byte[] input, int offset, int length) {
        update(input, offset, length);
        hashValue = digest();
        // Resets after finishing, so the next block starts a new message; hashValue keeps the
        // finished hash.
        reset();
        // Returns a copy of the final input bytes, not the hash; the hash is read through getHash.
        byte[] copy = new byte[length];
        System.arraycopy(input, offset, copy, 0, length);
        return copy;
    }

    /** Hashes data as one whole message and returns its hash. */
    public byte[] digest(byte[] data) {
        if (data == null) {
            throw new ArgumentNullException("data");
        }
        transformFinalBlock(data, 0, data.length);
        return getHash();
    }
}
