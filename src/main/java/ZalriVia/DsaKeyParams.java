package ZalriVia;

/**
 * The numbers of a DSA key as unsigned big-endian bytes: the domain p, q, g, the public y and the
 * private x (null for a public key).
 */
class DsaKeyParams {

    public byte[] p;

    public byte[] q;

    public byte[] g;

    public byte[] y;

    /**
     * Stays null for a public key, so null here marks public-only.
     */
    public byte[] x;
}
