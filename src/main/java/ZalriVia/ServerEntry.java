package ZalriVia;

/**
 * The HTTP proxy an {@link HttpClientBase} goes through: its server ("" for none) and port, the
 * user and password it signs in with, the sign-in scheme (the engine's AuthScheme codes: 0 Basic,
 * 1 Digest, 3 none, 4 NTLM, 5 Negotiate) and the connection mode (0 automatic: http requests go
 * to the proxy, https ones through a CONNECT tunnel; 3 always a tunnel).
 */
public class ServerEntry {

    /**
     * "" means no proxy; setServer, like the user and password setters, passes its value through
     * TextUtil.nullToEmpty.
     */
    private String server = "";

    /**
     * 80 is only a default; the constructors and setPort take any int without a range check.
     */
    private int port = 80;

    private String userName = "";

    private String password = "";

    /**
     * 0 is Basic among the AuthScheme codes listed above.
     */
    private int authenticationType = 0;

    /**
     * 0 is automatic: http goes to the proxy, and https through a CONNECT tunnel.
     */
    private int connectionMode = 0;

    public ServerEntry() {
    }

    public ServerEntry(String server, int port) {
        // Goes through setServer, so a server given here is treated the same way as a later set.
        setServer(server);
        this.port = port;
    }

    public ServerEntry(String server, int port, String userName, String password) {
        this(server, port);
        setUserName(userName);
        setPassword(password);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String value) {
        server = TextUtil.nullToEmpty(value);
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        port = value;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        userName = TextUtil.nullToEmpty(value);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = TextUtil.nullToEmpty(value);
    }

    public int getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(int value) {
        authenticationType = value;
    }

    public int getConnectionMode() {
        return connectionMode;
    }

    public void setConnectionMode(int value) {
        connectionMode = value;
    }
}
