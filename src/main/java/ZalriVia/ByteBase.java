package ZalriVia;

/**
 * Base of a component that works over two parts, of a given kind.
 */
public abstract class ByteBase {

    protected Object first;
    protected Object second;
    protected int kind;
    /** Option bits of the component. */
    protected int options;

    /**
     * The parts and kind are stored as given; options stay 0 until setOptions.
     */
    public ByteBase(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    public void setOptions(int options) {
        this.options = options;
    }
}
