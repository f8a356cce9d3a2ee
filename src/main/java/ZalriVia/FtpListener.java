package ZalriVia;

/**
 * Events of an {@link FtpClient}. Directions: 0 for an upload, 1 for a download or a listing.
 */
public interface FtpListener {

    /** A step of the control connection (connect, TLS, disconnect), with its code (0 for success). */
    void onConnectionStatus(String event, int code, String description);

    /**
     * Direction: 0 for an upload, 1 for a download or a listing, as onTransfer and onEndTransfer
     * report it.
     */
    void onStartTransfer(int direction);

    /**
     * Data moved on the data connection: the bytes of the file transferred so far (counted from
     * StartByte), the percentage of the expected size (0 when unknown), and the piece itself.
     */
    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data);

    void onEndTransfer(int direction);

    void onError(int code, String description);

    /** A line of the session: 0 a command sent, 1 a reply line received, 2 a note of the client. */
    void onTrail(int direction, String message);

    /** One entry of a listing, as the server sent it and as parsed. */
    void onDirList(String entry, String fileName, boolean isDirectory, long fileSize, String fileTime);
}
