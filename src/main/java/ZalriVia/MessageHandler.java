package ZalriVia;

/**
 * Receives the events of a mail component ({@link EmailMessage}).
 */
interface MessageHandler {

    /** A connection status change: the event, its code (0 for success) and a description. */
    void fireStatus(String event, int code, String description);

    /** An error that does not stop the component (a temporary file it could not delete). */
    void fireAttachmentText(int code, String text);

    /** The message data transfer began (direction 0: to the server). */
    void fireAttachmentBegin(int direction);

    /** Part of the message data was sent: bytes sent so far and the percent done. */
    void fireBinaryData(int direction, long bytesTransferred, int percentDone);

    /** The message data transfer ended. */
    void fireAttachmentEnd(int direction);

    /** One protocol line: direction 0 is a command the client sent, 1 a reply line of the server. */
    void fireMessage(int direction, String line);
}
