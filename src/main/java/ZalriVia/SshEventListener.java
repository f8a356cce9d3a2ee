package ZalriVia;

/**
 * Events of an {@link SshClient}: the connection's state and errors, and the channels the remote
 * side opens. Channel ids are the local channel numbers as text.
 */
public interface SshEventListener {

    /** The server sent SSH_MSG_DISCONNECT with this reason code and description. */
    void onDisconnectNotice(int reasonCode, String description);

    void onConnectionStatus(String event, int code, String description);

    void onDisconnected(int code, String description);

    void onError(int code, String description);

    /**
     * The server asks to open a channel; set accept[0] to true to open it.
     *
     * @param openData the type-specific data of the request
     */
    void onChannelOpenRequest(String channelId, String channelType, byte[] openData, boolean[] accept);

    void onChannelOpened(String channelId);

    void onChannelClosed(String channelId);

    void onChannelEof(String channelId);

    void onChannelData(String channelId, byte[] data);

    /**
     * A channel request ("pty-req", "exec"...); set success[0] to true to grant it.
     *
     * @param requestData the request packet, from its type-specific data on
     */
    void onChannelRequest(String channelId, String requestType, byte[] requestData, boolean[] success);

    /** A granted channel request, after its reply has been sent. */
    void onChannelRequestAccepted(String channelId, String requestType, byte[] requestData);
}
