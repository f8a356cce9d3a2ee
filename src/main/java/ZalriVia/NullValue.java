package ZalriVia;

/**
 * Represents an encoded NULL value.
 */
class NullValue extends BerElement {
    
    /**
     * Constructor.
     */
    public NullValue() {
        // Tag 5 is the universal NULL tag in BER.
        tag = 5;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void writeTo(BerWriter writer) throws PacketException {
        writer.writeEmpty(tag);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected int decodeNull(byte[] bytes, int startIndex) {
        // A NULL must have zero content length; any content bytes are rejected.
        if (contentLength != 0) {
            // A NULL value has no content.
            throw new PacketException(446, "Error decoding: malformed NULL.");
        }
        // No bytes are consumed.
        return startIndex;
    }

}
