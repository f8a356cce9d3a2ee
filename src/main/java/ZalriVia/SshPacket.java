package ZalriVia;

import java.nio.charset.Charset;

/**
 * An SSH packet being built or read (RFC 4251 section 5 data types). A packet made by
 * {@link SshTransport#newPacket} starts with five blank bytes for the length fields, then the
 * message type; a received packet holds the payload, message type first, and reading starts after
 * the type once {@link #rewind()} is called. Integers are big-endian; "bytes" and strings carry a
 * uint32 length; strings are UTF-8 unless a charset is named.
 */
class SshPacket {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private byte[] buffer;

    /**
     * The number of bytes written or held; position is the separate read cursor.
     */
    private int count;

    private int position;

    /** An empty packet to write to. */
    SshPacket() {
        // Starts at 256 bytes and grows as needed; count, not the array length, is the packet's
        // size.
        buffer = new byte[256];
    }

    /** A packet that reads the given bytes from the start. */
    SshPacket(byte[] data) {
        // The array is used as given, not copied, so changes to it show in the packet.
        buffer = data;
        count = data.length;
    }

    private void ensure(int more) {
        if (count + more > buffer.length) {
            // Doubles, or grows to the exact need if that is more: a full 256-byte buffer plus 600
            // more bytes gives max(512, 856) = 856.
            byte[] grown = new byte[Math.max(buffer.length * 2, count + more)];
            System.arraycopy(buffer, 0, grown, 0, count);
            buffer = grown;
        }
    }

    public void writeByte(int value) {
        ensure(1);
        buffer[count++] = (byte) value;
    }

    public void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public void writeInt(int value) {
        ensure(4);
        // The mask writes a negative int as its unsigned bits: -1 becomes FF FF FF FF.
        CodecUtils.writeUInt(value & 0xFFFFFFFFL, buffer, count, 4);
        count += 4;
    }

    public void writeRawRange(byte[] data, int offset, int length) {
        ensure(length);
        System.arraycopy(data, offset, buffer, count, length);
        count += length;
    }

    public void writeRaw(byte[] data) {
        writeRawRange(data, 0, data.length);
    }

    /** Writes the bytes as an SSH string: their length, then the bytes. */
    public void writeBytes(byte[] data) {
        // Three bytes are written as 00 00 00 03 followed by the bytes, seven in all.
        writeInt(data.length);
        writeRaw(data);
    }

    public void writeString(String value) {
        writeBytes(value.getBytes(UTF8));
    }

    public void writeEncodedString(String value, String charsetName) {
        writeBytes(value.getBytes(Charset.forName(charsetName)));
    }

    /** Writes count random bytes (the KEXINIT cookie). */
    public void writeRandom(int length) {
        writeRaw(CryptoUtil.randomBytes(length));
    }

    public int readInt() {
        int value = CodecUtils.readInt(buffer, position);
        position += 4;
        return value;
    }

    public boolean readBoolean() {
        return buffer[position++] != 0;
    }

    /** Reads an SSH string as bytes. */
    public byte[] readBytes() {
        // The length prefix is read first, which moves the position past it.
        byte[] value = new byte[readInt()];
        System.arraycopy(buffer, position, value, 0, value.length);
        position += value.length;
        return value;
    }

    public String readString() {
        return new String(readBytes(), UTF8);
    }

    public String readEncodedString(String charsetName) {
        return new String(readBytes(), Charset.forName(charsetName));
    }

    public void skip(int length) {
        position += length;
    }

    /** Moves reading to the byte after the message type. */
    public void rewind() {
        // Byte 0 is the message type, so reading starts at 1.
        position = 1;
    }

    public int position() {
        return position;
    }

    public int length() {
        return count;
    }

    public byte getByte(int index) {
        return buffer[index];
    }

    public byte[] getBytes(int offset, int length) {
        return CodecUtils.extract(buffer, offset, length);
    }

    public byte[] getBytesFrom(int offset) {
        return getBytes(offset, count - offset);
    }

    /** The array the packet is kept in; it may be longer than the packet. */
    public byte[] getBuffer() {
        // Only the first length() bytes belong to the packet.
        return buffer;
    }

    public void copyTo(int offset, int length, byte[] target, int targetOffset) {
        System.arraycopy(buffer, offset, target, targetOffset, length);
    }

    /**
     * Exactly length() bytes, without the buffer's spare room.
     */
    public byte[] toByteArray() {
        return getBytes(0, count);
    }
}
