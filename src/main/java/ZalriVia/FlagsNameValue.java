package ZalriVia;

/**
 * Notation data subpacket (RFC 4880 §5.2.3.16): a 4-byte flags field, the 2-byte lengths of the name and of the
 * value, then the two strings.
 */
class FlagsNameValue extends SignatureSubpacket {

    private int flags;
    private ByteBuffer2 name = new ByteBuffer2();
    private ByteBuffer2 value = new ByteBuffer2();

    public FlagsNameValue() {
        initialize(20, false);
        this.flags = 0;
    }

    public int getFlags() {
        decodeOnce();
        return flags;
    }    
    
    public String getName() {
        decodeOnce();
        return name.getString();
    }      
    
    public String getValue() {
        decodeOnce();
        return value.getString();
    }     

    @Override
    protected void encode(ByteBuffer2 buffer) throws PacketException {
        ByteBuffer2 pair = new ByteBuffer2();
        ByteBuffer2 second = new ByteBuffer2();

        // Flags go straight into the buffer, before the two lengths and the two strings.
        writeInt(buffer, flags, 4);

        // The strings are encoded into scratch buffers first so that their byte lengths are
        // known before the length prefixes are written.
        writeString(pair, name.getString());
        writeString(second, value.getString());
        writeInt(buffer, pair.length(), 2);
        writeInt(buffer, second.length(), 2);
        buffer.append(pair.getBytes(), pair.length());
        buffer.append(second.getBytes(), second.length());
    }

    @Override
    protected void decode() throws PacketException {
        // Reads fields in the same order encode writes them: flags, the name and value lengths,
        // then the name and the value.
        flags = readInt(4);
        int nameLength = readInt(2);
        int valueLength = readInt(2);
        name.clear();
        readString(name, nameLength);
        value.clear();
        readString(value, valueLength);
    }

    @Override
    public String toString() {
        super.toString();

        text.append("\r\n\t\t\tFlags: ");
        text.append(getFlags());
        text.append("\r\n\t\t\tName: ");
        text.append(getName());
        text.append("\r\n\t\t\tValue: ");
        text.append(getValue());

        return text.getText();
    }
}
