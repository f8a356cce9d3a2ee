package ZalriVia;

/**
 * Packet holding a 4-byte flags field and two strings, each preceded by a 2-byte length.
 */
class FlagsNameValue extends Packet {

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

        // Flags go straight into the buffer, before the two strings.
        writeInt(buffer, flags, 4);

        // The string is encoded into a scratch buffer first so that its byte length is known
        // before the length prefix is written.
        writeString(pair, name.getString());
        writeInt(buffer, pair.length(), 2);
        buffer.append(pair.getBytes(), pair.length());
        // Clearing lets the same scratch buffer be reused for the value string.
        pair.clear();

        writeString(pair, value.getString());
        writeInt(buffer, pair.length(), 2);
        buffer.append(pair.getBytes(), pair.length());
    }

    @Override
    protected void decode() throws PacketException {
        // Reads fields in the same order encode writes them: flags, then the name length and name,
        // then the value length and value.
        flags = readInt(4);
        name.clear();
        readString(name, readInt(2));
        value.clear();
        readString(value, readInt(2));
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

        return text.getString();
    }
}
