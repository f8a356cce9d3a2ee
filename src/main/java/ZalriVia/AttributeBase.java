package ZalriVia;

/**
 * A typed value: an attribute's type code and its bytes (RADIUS attributes).
 */
abstract class AttributeBase {

    private final int type;
    private byte[] value;

    protected AttributeBase(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /** The value's bytes, or null when none is set. */
    public byte[] getValue() {
        return value;
    }

    /** Sets the value to a copy of length bytes of data from offset. */
    public void setValue(byte[] data, int offset, int length) {
        // A fresh array, so later changes to data do not reach the value. A bad offset or length
        // throws.
        value = new byte[length];
        System.arraycopy(data, offset, value, 0, length);
    }
}
