package ZalriVia;

/**
 * Events of an {@link SmppConnection}.
 */
public interface SmppListener {

    /** A step of the socket connection (connect, disconnect), with its result code and text. */
    void onConnectionInfo(String status, int code, String description);

    /** The session is bound (logged in) or has failed to; code 0 is success. */
    void onStatus(int code, String description);

    /**
     * The connection has closed; code and description tell why.
     */
    void onDisconnect(int code, String description);

    /** The connection can take more data. */
    void onReady();

    /** An error that no call reports, such as the failure of one recipient of a message. */
    void onFailure(int code, String description);

    /**
     * A PDU (or CIMD2 packet) sent (direction 0) or received (1): its bytes, command id, command
     * name, status text and sequence number.
     */
    void onPdu(int direction, byte[] pdu, int length, int commandId, String commandName, String status,
            int sequence);

    /**
     * A message from the SMSC; for a part of a segmented message, partNumber, totalParts and
     * reference tell which. Setting result[0] to a non-zero status refuses it.
     */
    void onMessageIn(String sourceAddress, String scheduledDelivery, String validityPeriod, String message,
            int partNumber, int totalParts, int reference, String destAddress, int[] result);

    /** The state of a submitted message, from a query or a status report. */
    void onMessageStatus(String messageId, int messageState, int errorCode, String description);
}
