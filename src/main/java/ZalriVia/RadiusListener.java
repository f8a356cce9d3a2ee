package ZalriVia;

/**
 * Events of RadiusClient: errors met while a request runs, and each attribute of the server's response.
 */
public interface RadiusListener {

    void onError(int code, String description);

    /** One response attribute: its type, its name (RadiusClient.attributeName) and its value. */
    void onAttribute(int type, String name, byte[] value);
}
