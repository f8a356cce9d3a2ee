package ZalriVia;

/**
 * Text that a packet's toString builds up.
 */
class PacketText {

    private final StringBuilder text = new StringBuilder();

    public void append(String s) {
        text.append(s);
    }

    /**
     * Appends the decimal digits of value.
     */
    public void append(int value) {
        text.append(value);
    }

    public String getText() {
        return text.toString();
    }
}
