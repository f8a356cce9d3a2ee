package ZalriVia;

/**
 * Base of the OpenPGP packet headers (RFC 4880 §4.2): the packet tag, the longest header the
 * packet may have, whether it uses the new format, and the old-format length type (0: one-octet
 * length, 1: two octets, 2: four octets, 3: indeterminate).
 */
abstract class HeaderBase {

    protected int tag;

    protected int maxLength;

    protected boolean newFormat;

    /**
     * The old-format length type, 0 to 3 as the class comment gives; initialize leaves it
     * unchanged.
     */
    protected int headerType;

    protected void initialize(int tag, int maxLength, boolean newFormat) {
        this.tag = tag;
        this.maxLength = maxLength;
        this.newFormat = newFormat;
    }
}
