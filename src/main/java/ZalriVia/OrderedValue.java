package ZalriVia;

/**
 * Base class for values that carry an index.
 *
 */
abstract class OrderedValue {
    /**
     * -1 means no index has been set.
     */
    protected int index = -1;

    public void setIndex(int value) {
        this.index = value;
    }
}
