/*
 * Starts a loopback server whose data events feed a frame reader, connects a peer to its port, and
 * checks what arrives. One test sends three command messages and compares each received frame with
 * what the peer recorded as sent. The other sends three chunks out of order and has ChunkCollector
 * merge the received ones back into the original payload. The reader's frame list is the state
 * both tests poll before asserting.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Peer messages from CommandMessage and chunks go over TCP, through the stand-in PeerConnection,
 * to a peer on a ConnectionServer, where ChunkCollector merges the chunks.
 */
class PeerMessageTest {

    /**
     * Filled from the server's onData callback; the tests read its frames only after awaitPackets
     * has counted enough of them.
     */
    final PeerConnection.Reader received = new PeerConnection.Reader();

    ConnectionServer server;

    PeerConnection peer;

    @BeforeEach
    void connect() {
        server = new ConnectionServer(new ConnectionServerTest.Events() {
            @Override
            public void onData(String id, byte[] data, boolean eol) {
                received.feed(data);
            }
        }, null);
        server.setLocalHost("127.0.0.1");
        // Port 0 asks for any free port; the peer is then connected to whatever getLocalPort
        // returns once listening is on.
        server.setLocalPort(0);
        server.setListening(true);
        peer = new PeerConnection("127.0.0.1", server.getLocalPort());
    }

    @AfterEach
    void close() {
        server.dispose(true);
        peer.close();
    }

    /** Waits until the peer has received n packets. */
    void awaitPackets(int n) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds, then asserts the exact count, so both too few
        // and too many frames fail the test.
        long end = System.currentTimeMillis() + 10000;
        while (received.frames.size() < n && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertEquals(n, received.frames.size());
    }

    /**
     * Eight bytes of the id, lowest byte first: for id 0x0102 the array starts 0x02, 0x01,
     * followed by six zeros.
     */
    static byte[] littleEndian(long id) {
        byte[] b = new byte[8];
        for (int i = 0; i < 8; i++) {
            b[i] = (byte) (id >>> (8 * i));
        }
        return b;
    }

    @Test
    void pingAckAndPongReachThePeerWithTheMessageId() throws Exception {
        CommandMessage message = new CommandMessage(peer);
        message.sendPing();
        message.sendAck();
        message.sendPong();
        // The assertion requires each new CommandMessage to take the id right after the previous
        // one.
        assertEquals(message.getId() + 1, new CommandMessage(peer).getId());

        awaitPackets(3);
        byte[] id = littleEndian(message.getId());
        // The expected command of each frame, in send order: PING, ACK, PONG.
        int[] commands = {9, 8, 10};
        for (int i = 0; i < 3; i++) {
            PeerConnection.Frame f = received.frames.get(i);
            assertArrayEquals(peer.sent.get(i).body, f.body);
            assertEquals(4, f.type);
            assertEquals(3, f.flags);
            assertEquals(commands[i], f.command());
            // ACK carries the id in the second slot, PING and PONG in the first.
            assertArrayEquals(id, f.slot(commands[i] == 8 ? 1 : 0));
            assertNull(f.slot(commands[i] == 8 ? 0 : 1));
            assertEquals(peer.getAddress(), f.routeAddress());
        }
    }

    /**
     * One chunk of message 77 covering payload[from, to), with flags 1 when more chunks follow and
     * 0 on the last.
     */
    static Chunk chunk(byte[] payload, int from, int to, boolean more) {
        Chunk c = new Chunk();
        c.header.id = 77;
        c.header.type = 2;
        c.header.offset = from;
        c.header.length = to - from;
        c.header.encoding = 1;
        c.header.flags = more ? 1 : 0;
        c.data = Arrays.copyOfRange(payload, from, to);
        return c;
    }

    @Test
    void chunksSentOutOfOrderAreMergedBackWhole() throws Exception {
        // The i * 7 filler gives the payload a pattern, so a chunk merged at the wrong offset
        // shows up in the final comparison.
        byte[] payload = new byte[10000];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 7);
        }
        // Sent middle, first, last; only the last has flags 0, so the collector must place chunks
        // by offset rather than by arrival.
        peer.sendChunk(chunk(payload, 4000, 8000, true));
        peer.sendChunk(chunk(payload, 0, 4000, true));
        peer.sendChunk(chunk(payload, 8000, 10000, false));
        awaitPackets(3);

        ChunkCollector collector = new ChunkCollector();
        assertFalse(collector.isLastChunk());
        for (int i = 0; i < 3; i++) {
            collector.addChunk(received.frames.get(i).chunk());
            // isLastChunk must turn true only after the third chunk, the one with flags 0, has
            // been added.
            assertEquals(i == 2, collector.isLastChunk());
        }
        Chunk whole = collector.merge();
        assertArrayEquals(payload, whole.data);
        assertEquals(77, whole.header.id);
        assertEquals(2, whole.header.type);
        assertEquals(1, whole.header.encoding);
        assertEquals(1, whole.header.offset);
        assertEquals(10000, whole.header.length);
        assertEquals(0, whole.header.flags);

        // The collector is empty again after a merge.
        assertFalse(collector.isLastChunk());
        assertNull(collector.merge());
    }
}
