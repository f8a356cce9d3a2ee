package ZalriVia;

/**
 * Byte-array constants.
 */
class Bytes {

    /** The empty byte array. */
    static final byte[] EMPTY = new byte[0];
}
