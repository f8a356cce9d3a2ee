package ZalriVia;

/**
 * Progress of one direction of a transfer against its expected size.
 */
class TransferCounter {

    /** Bytes the transfer is expected to move; 0 or less when unknown. */
    public long expectedSize;

    /** The percent of the expected size that done bytes make, 0 to 100; 0 while the size is unknown. */
    public int percentOf(long done) {
        // Integer division truncates, and more bytes than expected still give 100: 150 of 200
        // gives 75.
        return expectedSize <= 0 ? 0 : (int) Math.min(100, done * 100 / expectedSize);
    }
}
