package ZalriVia;

/**
 * The events a {@link SharePointClient} passes to its event sink.
 */
public interface EventSinkBase {

    void onConnected(int code, String description);

    void onDisconnected(int code, String description);

    void onListItem(String name, String fileRef, String created, String modified, String author,
            String checkedOutBy, String version, boolean isFolder);

    void onStartTransfer(int direction);

    void onEndTransfer(int direction);

    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data);

    void onStatus(String message);

    /** A server certificate to judge; the sink sets accept[0] to take it. */
    void onServerAuthentication(byte[] certificate, String subject, String issuer, String status, boolean[] accept);

    void onVersion(String comments, String createdBy, String created, long size, String url, String version);
}
