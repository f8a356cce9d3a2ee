package ZalriVia;

/**
 * A range of legal sizes in bits, as .NET's KeySizes: min to max in steps of skip (skip 0: min only).
 */
class BlockParams {

    final int min;
    final int max;
    final int skip;

    BlockParams(int min, int max, int skip) {
        this.min = min;
        this.max = max;
        this.skip = skip;
    }

    /** Tells whether size is in one of the ranges; null allows any size. */
    static boolean contains(BlockParams[] ranges, int size) {
        // A null array means no size restriction.
        if (ranges == null) {
            return true;
        }
        for (int i = 0; i < ranges.length; i++) {
            BlockParams r = ranges[i];
            // With skip 0 only min is allowed; 128 to 256 in steps of 64 allows 128, 192 and 256.
            if (size >= r.min && size <= r.max && (r.skip == 0 ? size == r.min : (size - r.min) % r.skip == 0)) {
                return true;
            }
        }
        return false;
    }
}
