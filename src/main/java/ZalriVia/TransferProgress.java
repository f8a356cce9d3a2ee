package ZalriVia;

/**
 * The expected size of the transfer in one direction, for the percentage its events report.
 */
class TransferProgress {

    /** Bytes the transfer is expected to move; 0 when unknown. */
    long expectedSize = 0L;

    /** The share of the expected size that bytesTransferred is, 0 to 100; 0 when the size is unknown. */
    int percentDone(long bytesTransferred) {
        if (expectedSize <= 0L) {
            return 0;
        }
        // Truncates, so 199 of 200 gives 99, and 100 is reached only when the whole size is done.
        return (int) Math.min(100L, bytesTransferred * 100L / expectedSize);
    }
}
