package ZalriVia;

/**
 * Random bytes for keys, IVs and padding, from one shared SecureRandomSource.
 */
class SecureRandoms {

    /**
     * One instance, shared by every call to randomBytes.
     */
    private static final SecureRandomSource SOURCE = new SecureRandomSource();

    /** Returns count random bytes. */
    public static byte[] randomBytes(int count) {
        // A count of 0 gives an empty array; a negative count throws NegativeArraySizeException.
        byte[] bytes = new byte[count];
        SOURCE.nextBytes(bytes);
        return bytes;
    }
}
