package ZalriVia;

/**
 * An SMPP PDU being built or read. A new buffer starts with the 16 header bytes (length, command
 * id, status, sequence) left for the sender to fill; a buffer made from a received PDU reads its
 * body, from offset 16. Numbers are big-endian, strings are C-octet strings (ISO-8859-1, ending
 * with a zero byte).
 */
class PduBuffer {

    /**
     * Four 4-byte fields: length, command id, status and sequence.
     */
    private static final int HEADER_LENGTH = 16;

    private final PacketBuffer data = new PacketBuffer();

    private byte[] received;

    /**
     * Reads start past the header.
     */
    private int position = HEADER_LENGTH;

    public PduBuffer() {
        // A zeroed header for the sender to fill; size() counts it.
        data.append(new byte[HEADER_LENGTH]);
    }

    /** Reads the body of a full PDU (header included). */
    public PduBuffer(byte[] fullPdu) {
        data.append(fullPdu);
        // Reads use these bytes, so only a buffer made from a received PDU can be read.
        received = fullPdu;
    }

    /** Appends the text and its terminating zero byte. */
    public void writeString(String s) {
        data.append(ByteUtil.stringToBytes(s));
        data.append((byte) 0);
    }

    /** Appends the low byte of v. */
    public void writeNumber(int v) {
        // Only the low byte is kept: 300 gives 44.
        data.append((byte) v);
    }

    public void writeByte(byte b) {
        data.append(b);
    }

    public void writeBoolean(boolean b) {
        data.append((byte) (b ? 1 : 0));
    }

    /** Appends sm_length (one byte) and the message bytes. */
    public void writeMessage(byte[] message) {
        // sm_length is one byte, so 300 bytes of message give a length of 44.
        data.append((byte) message.length);
        data.append(message);
    }

    /** Appends the bytes as they are; null appends nothing. */
    public void writeRaw(byte[] b) {
        data.append(b);
    }

    /** Appends a TLV: 2-byte tag, 2-byte length, value. */
    public void writeTlv(int tag, byte[] value) {
        // Tag and length are 2 bytes each.
        data.append(ByteUtil.intToBytes(tag, 2));
        data.append(ByteUtil.intToBytes(value.length, 2));
        data.append(value);
    }

    /** Reads a C-octet string, without its zero byte. */
    public String readString() {
        int start = position;
        // Stops at a zero byte or at the end; text with no terminator is read to the end without
        // an error.
        while (position < received.length && received[position] != 0) {
            position++;
        }
        String s = ByteUtil.rangeToString(received, start, position - start);
        // The terminator is skipped only when there is one.
        if (position < received.length) {
            position++;
        }
        return s;
    }

    public byte readByte() {
        // Reading past the end throws ArrayIndexOutOfBoundsException.
        return received[position++];
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public short readShort() {
        // The cast keeps the sign: 0xFFFF gives -1.
        return (short) readNumber(2);
    }

    public int readInt() {
        return readNumber(4);
    }

    /** Reads sm_length and the message, as text (one char per byte). */
    public String readMessage() {
        return ByteUtil.bytesToString(readMessageBytes());
    }

    /** Reads sm_length and the message bytes. */
    public byte[] readMessageBytes() {
        // The mask makes a length byte above 127 positive, such as 200.
        return readBytes(readByte() & 0xFF);
    }

    public byte[] readBytes(int n) {
        byte[] b = new byte[n];
        // Throws when fewer than n bytes are left.
        System.arraycopy(received, position, b, 0, n);
        position += n;
        return b;
    }

    public void skip(int n) {
        // Not checked against the end; hasMore is false once position reaches it.
        position += n;
    }

    /** Whether bytes are left to read. */
    public boolean hasMore() {
        return position < received.length;
    }

    /** Length of the whole PDU, header included. */
    public int size() {
        return data.length();
    }

    /** The whole PDU, header included. */
    public byte[] toByteArray() {
        return data.toByteArray();
    }

    private int readNumber(int n) {
        int v = ByteUtil.getInt(received, position, n);
        position += n;
        return v;
    }
}
