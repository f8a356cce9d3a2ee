package ZalriVia;

/**
 * One recipient of a message: type 0 is an SME address, any other type a distribution list name.
 */
public class SmppRecipient {

    /**
     * Empty rather than null when the no-argument constructor is used.
     */
    private String address = "";

    private int type = 0;

    public SmppRecipient() {
    }

    public SmppRecipient(String address, int type) {
        // Stored as given; null is not turned into "".
        this.address = address;
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }
}
