package ZalriVia;

/**
 * Events of a multipart form post (MultipartFormPost). Progress is the request body's, in percent;
 * the transfer events are the response body's.
 */
public interface FormListener {

    void connected(int code, String description);

    void disconnected(int code, String description);

    void error(int code, String description);

    void header(String name, String value);

    void cookie(String name, String value, String expires, String domain, String path, boolean secure);

    /** A redirect to location; setting accept[0] follows it. */
    void redirect(String location, boolean[] accept);

    void progress(int percent);

    void startTransfer(int direction);

    /**
     * Reports a piece of the response body; percent here concerns the response, while progress
     * follows the request body.
     */
    void transfer(int direction, long position, int percent, byte[] data);

    void endTransfer(int direction);

    /** The form was sent: the file it went from, its size and the server's status line. */
    void uploadStatus(String localFile, int bytesSent, String serverResponse);
}
