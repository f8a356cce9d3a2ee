package ZalriVia;

/**
 * Bridge for digests written with the hooks engineUpdate and engineDigest (Sha1Digest).
 */
abstract class Digest extends DigestFactory {

    /** Adds length bytes of data, from offset, to the message. */
    protected abstract void engineUpdate(byte[] data, int offset, int length);

    /** Pads and finishes the message and returns its hash. */
    protected abstract byte[] engineDigest();

    /**
     * Final, so subclasses supply only the engine hooks.
     */
    @Override
    protected final void update(byte[] data, int offset, int length) {
        engineUpdate(data, offset, length);
    }

    /**
     * Final, for the same reason as update.
     */
    @Override
    protected final byte[] digest() {
        return engineDigest();
    }
}
