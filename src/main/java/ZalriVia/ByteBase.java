package ZalriVia;

/**
 * Base of a component that works over two parts, of a given kind.
 */
public abstract class ByteBase {

    protected Object first;
    protected Object second;
    protected int kind;

    public ByteBase(Object first, Object second, int kind) {
        this.first = first;
        this.second = second;
        this.kind = kind;
    }
}
