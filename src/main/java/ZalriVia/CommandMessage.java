/*
 * Sends ACK, PING and PONG command packets over a peer connection, and tags each one with this
 * instance's id as an 8-byte little-endian header. Each send method writes a command record and
 * then a route record into a new PacketBuilder. The private send then passes the packet's bytes to
 * the connection as packet type 4.
 */
package ZalriVia;

public class CommandMessage {

    private byte[] headerBytes;
    
    private PeerConnection connection;

    private long id;
    /**
     * Ids come from a shared static counter, taken under the class lock, that wraps back to the
     * seed at the limit.
     */
    private static long nextIdSeed = 231928233984L;
    /**
     * The counter resets once it reaches idLimit, so idLimit itself is never issued and ids run
     * from 54 * 2^32 to 55 * 2^32 - 2.
     */
    private static long idLimit = 236223201279L;
    private static long idReset = 231928233984L;

    public CommandMessage(PeerConnection connection) {
        synchronized (CommandMessage.class) {
            this.id = nextIdSeed++;
            if(nextIdSeed == idLimit) {
                nextIdSeed = idReset;
            }
        }
        headerBytes = new byte[8];
        // The least significant byte goes first: id 231928233984 (0x3600000000) gives the bytes 00
        // 00 00 00 36 00 00 00.
        headerBytes[7] = (byte)(0xff & (id >>> 56));
        headerBytes[6] = (byte)(0xff & (id >>> 48));
        headerBytes[5] = (byte)(0xff & (id >>> 40));
        headerBytes[4] = (byte)(0xff & (id >>> 32));
        headerBytes[3] = (byte)(0xff & (id >>> 24));
        headerBytes[2] = (byte)(0xff & (id >>> 16));
        headerBytes[1] = (byte)(0xff & (id >>> 8));
        headerBytes[0] = (byte)(0xff & (id));

        this.connection = connection;
    }

    /**
     * Sends the ACK command (8).
     * @throws CodedException
     */

    public void sendAck() throws CodedException {
        PacketBuilder facade = new PacketBuilder();

        boolean response = true;
        // ACK passes headerBytes as the last argument, while PING and PONG pass it in the third
        // position.
        PacketHeaders.writeCommand(facade, (byte) 8, null, headerBytes);
        PacketHeaders.writeRoute(facade, connection.getAddress(), (short)0, (short)253, 0L);

        send(connection, (short) 4, facade, response);
    }

    /**
     * Sends the PING command (9).
     * @throws CodedException
     */

    public void sendPing() throws CodedException {
        PacketBuilder facade = new PacketBuilder();

        boolean response = true;
        PacketHeaders.writeCommand(facade, (byte) 9, headerBytes, null);
        PacketHeaders.writeRoute(facade, connection.getAddress(), (short)0, (short)253, 0L);
        send(connection, (short) 4, facade, response);
    }

    /**
     * Sends the PONG command (10).
     * @throws CodedException
     */

    public void sendPong() throws CodedException {
        PacketBuilder facade = new PacketBuilder();

        boolean response = true;
        PacketHeaders.writeCommand(facade, (byte) 10, headerBytes, null);
        PacketHeaders.writeRoute(facade, connection.getAddress(), (short)0, (short)253, 0L);
        send(connection, (short) 4, facade, response);
    }

    public long getId() {
        return id;
    }

    private void send(PeerConnection connection, short pcktType, PacketBuilder packet, boolean expectResponse) {
            // A true flag is sent as 3 and false as 0, and the builder is released only after its
            // bytes have been taken.
            connection.send(pcktType, packet.toByteArray(), expectResponse ? 3 : 0);
            packet.release();
    }
}
