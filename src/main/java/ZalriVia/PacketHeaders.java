package ZalriVia;

import java.nio.charset.Charset;

/**
 * Writes the headers of a peer packet.
 * <p>
 * Command header: the command byte, then two id slots, each a length byte followed by that many
 * bytes (length 0 for an empty slot). Route header: the peer address (a length byte and its
 * UTF-8 bytes), the port (2 bytes), the hop limit (2 bytes) and a sequence number (8 bytes).
 */
class PacketHeaders {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private PacketHeaders() {
    }

    public static void writeCommand(PacketBuilder b, byte command, byte[] first, byte[] second) {
        b.writeByte(command);
        writeSlot(b, first);
        writeSlot(b, second);
    }

    public static void writeRoute(PacketBuilder b, String address, short port, short hopLimit, long sequence) {
        writeSlot(b, address.getBytes(UTF8));
        // Only the low 16 bits are written, low byte first, so a port of -1 becomes FF FF.
        b.writeNumber(port, 2);
        b.writeNumber(hopLimit, 2);
        // Eight bytes, low byte first, carry the whole long.
        b.writeNumber(sequence, 8);
    }

    private static void writeSlot(PacketBuilder b, byte[] slot) {
        // A null slot and an empty one both encode as a single 0 byte.
        if (slot == null) {
            b.writeByte(0);
        } else {
            b.writeByte(slot.length);
            b.writeBytes(slot);
        }
    }
}
