/*
 * STAND-IN for the peer-messaging transport, which is not part of this code base: its wire format
 * is unknown. This class frames each packet in an invented format, sends it over TCP with the
 * library's Connection and keeps a copy of every packet sent, so tests can read them back. Its
 * Reader is the other peer's side: it cuts frames out of the bytes received.
 *
 * Frame: packet type (2 bytes), flags (2 bytes), body length (4 bytes), body; numbers little-endian.
 * Chunk body (packet type 5): message id (8), type (2), offset (8), length (8), encoding (2),
 * flags (4), data.
 */
package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Vector;

public class PeerConnection {

    /** Packet type of a chunk. */
    public static final short CHUNK = 5;

    private final Connection connection;

    private final String address;

    /** Every packet sent, oldest first. */
    public final Vector<Frame> sent = new Vector<Frame>();

    /** Connects to the peer listening on host and port. */
    public PeerConnection(String host, int port) {
        connection = new Connection(null, null);
        connection.connect(host, port);
        address = host + ":" + port;
    }

    /** The peer's address, "host:port". */
    public String getAddress() {
        return address;
    }

    public void send(short type, byte[] body, int flags) {
        Frame f = new Frame(type, flags, body);
        sent.add(f);
        PacketBuilder b = new PacketBuilder();
        b.writeNumber(type, 2);
        b.writeNumber(flags, 2);
        b.writeNumber(body.length, 4);
        b.writeBytes(body);
        connection.send(b.toByteArray());
    }

    /** Sends one chunk as a packet of type {@link #CHUNK}. */
    public void sendChunk(Chunk c) {
        PacketBuilder b = new PacketBuilder();
        b.writeNumber(c.header.id, 8);
        b.writeNumber(c.header.type, 2);
        b.writeNumber(c.header.offset, 8);
        b.writeNumber(c.header.length, 8);
        b.writeNumber(c.header.encoding, 2);
        b.writeNumber(c.header.flags, 4);
        b.writeBytes(c.data);
        send(CHUNK, b.toByteArray(), 0);
    }

    public void close() {
        connection.disconnect();
    }

    /** Reads n bytes at off as a little-endian number. */
    static long number(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    /** One packet: its type, flags and body. */
    public static class Frame {
        public final short type;
        public final int flags;
        public final byte[] body;

        Frame(short type, int flags, byte[] body) {
            this.type = type;
            this.flags = flags;
            this.body = body;
        }

        /** The command byte of a command packet. */
        public int command() {
            return body[0];
        }

        /** Id slot 0 or 1 of a command packet; null when empty. */
        public byte[] slot(int i) {
            byte[] s = slotAt(skipSlots(i));
            return s.length == 0 ? null : s;
        }

        /** The address of a command packet's route header. */
        public String routeAddress() {
            return new String(slotAt(skipSlots(2)), Charset.forName("UTF-8"));
        }

        private int skipSlots(int count) {
            int at = 1;
            for (int k = 0; k < count; k++) {
                at += 1 + (body[at] & 0xff);
            }
            return at;
        }

        private byte[] slotAt(int at) {
            return Arrays.copyOfRange(body, at + 1, at + 1 + (body[at] & 0xff));
        }

        /** The chunk a packet of type {@link #CHUNK} carries. */
        public Chunk chunk() {
            Chunk c = new Chunk();
            c.header.id = number(body, 0, 8);
            c.header.type = (int) number(body, 8, 2);
            c.header.offset = number(body, 10, 8);
            c.header.length = number(body, 18, 8);
            c.header.encoding = (int) number(body, 26, 2);
            c.header.flags = (int) number(body, 28, 4);
            c.data = Arrays.copyOfRange(body, 32, body.length);
            return c;
        }
    }

    /** The receiving peer's side: cuts frames out of the bytes received. */
    public static class Reader {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public final Vector<Frame> frames = new Vector<Frame>();

        public synchronized void feed(byte[] data) {
            pending.write(data, 0, data.length);
            byte[] b = pending.toByteArray();
            int at = 0;
            while (b.length - at >= 8 && b.length - at >= 8 + number(b, at + 4, 4)) {
                int n = (int) number(b, at + 4, 4);
                frames.add(new Frame((short) number(b, at, 2), (int) number(b, at + 2, 2),
                        Arrays.copyOfRange(b, at + 8, at + 8 + n)));
                at += 8 + n;
            }
            pending.reset();
            pending.write(b, at, b.length - at);
        }
    }
}
