package ZalriVia;

/**
 * One SSH channel (RFC 4254 section 5) of a transport: its local and remote numbers, windows and
 * largest packet. The id is the local number as text, the key of the transport's channel table.
 */
class SshChannel {

    private final SshTransport transport;

    private final String channelType;

    /**
     * Fixed at construction; the transport's channel table finds the channel by it.
     */
    private final String channelId;

    private int localChannelId;

    private int localWindowSize;

    private int maxPacketSize;

    private int remoteChannelId;

    /**
     * A long, since SSH windows are uint32 and an int would turn negative above 2147483647.
     */
    private long remoteWindowSize;

    private int remoteMaxPacketSize;

    SshChannel(SshTransport transport, String channelType, String channelId) {
        this.transport = transport;
        this.channelType = channelType;
        this.channelId = channelId;
    }

    /** This side's number, window and largest packet it takes. */
    public void setLocalParameters(int channelNumber, int windowSize, int packetSize) {
        localChannelId = channelNumber;
        localWindowSize = windowSize;
        maxPacketSize = packetSize;
    }

    /** The remote side's number, window and largest packet it takes. */
    public void setRemoteParameters(int channelNumber, long windowSize, int packetSize) {
        remoteChannelId = channelNumber;
        remoteWindowSize = windowSize;
        remoteMaxPacketSize = packetSize;
    }

    public String getChannelId() {
        return channelId;
    }

    public int getLocalChannelId() {
        return localChannelId;
    }

    public int getRemoteChannelId() {
        return remoteChannelId;
    }

    public int getLocalWindowSize() {
        return localWindowSize;
    }

    public int getMaxPacketSize() {
        return maxPacketSize;
    }

    /** Counts received bytes against the local window. */
    public void consumeLocalWindow(int length) {
        // Received data lowers the window; increaseLocalWindow raises it again when an adjust is
        // sent.
        localWindowSize -= length;
    }

    /** Counts a window adjust sent to the remote side. */
    public void increaseLocalWindow(int length) {
        localWindowSize += length;
    }

    /** Counts a window adjust received from the remote side. */
    public void increaseRemoteWindow(int length) {
        // The mask reads the adjust as unsigned, so -1 adds 4294967295 rather than taking one
        // away.
        remoteWindowSize += length & 0xFFFFFFFFL;
    }

    /** Sends SSH_MSG_CHANNEL_EOF. */
    public void sendEof() {
        SshPacket packet = SshTransport.newPacket((byte) SshTransport.SSH_MSG_CHANNEL_EOF);
        // Messages for a channel carry the remote side's number as the recipient.
        packet.writeInt(remoteChannelId);
        sendPacket(packet);
    }

    /** Sends SSH_MSG_CHANNEL_CLOSE. */
    public void close() {
        SshPacket packet = SshTransport.newPacket((byte) SshTransport.SSH_MSG_CHANNEL_CLOSE);
        packet.writeInt(remoteChannelId);
        sendPacket(packet);
    }

    public void sendPacket(SshPacket packet) {
        transport.sendPacket(packet);
    }
}
