package ZalriVia;

/**
 * Unchecked error in building or parsing a packet (OpenPGP packets, BER elements).
 */
@SuppressWarnings("serial")
public class PacketException extends DerException {

    /**
     * As a DerException, this is also caught by handlers of DerException.
     */
    public PacketException(int code, String message) {
        super(code, message);
    }

    public PacketException(Throwable cause) {
        super(cause);
    }

    public PacketException(Throwable cause, int code, String message) {
        super(cause, code, message);
    }
}
