package ZalriVia;

/**
 * Firewall (proxy) settings of a {@link Connection}. Types: 0 none, 1 HTTP CONNECT tunnel with
 * Basic credentials, 2 SOCKS4, 3 SOCKS5, 4 HTTP CONNECT with NTLM, 5 HTTP CONNECT with Negotiate,
 * 6 SOCKS4a, 8 HTTP CONNECT that answers the proxy's Basic or Digest challenge.
 * <p>
 * A connection marks its copy as connected while it is connected; the setters refuse changes then
 * (error 211), since the connection read the settings when it connected.
 */
public class ConnectionOptions implements Cloneable {

    private int type = 0;

    private String host = "";

    private int port = 0;

    private String user = "";

    private String password = "";

    /** Set explicitly; null means base64(user:password). */
    private String authorization = null;

    private boolean autoDetect = false;

    private boolean connected = false;

    public ConnectionOptions() {
    }

    @Override
    public Object clone() {
        try {
            // The copy is shallow, but every field is a primitive or a String, so the copy is
            // independent. It takes the connected flag too.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new DerException(e);
        }
    }

    /** Marks these settings as in use by a connected connection (or not). */
    public void setConnected(boolean value) {
        // Not checked, so a connection can always clear the flag again.
        connected = value;
    }

    /**
     * The firewall type. With AutoDetect on and no type set, the JVM's proxy properties decide:
     * https.proxyHost or http.proxyHost give a tunnel (1), socksProxyHost SOCKS5 (3), or SOCKS4
     * (2) when socksProxyVersion is 4.
     */
    public int getType() {
        // A type that was set explicitly always wins over auto-detection. An https proxy is tried
        // before http, and both before SOCKS.
        if (type == 0 && autoDetect) {
            if (detectedHttpProxy() != null) {
                return 1;
            }
            if (!TextUtil.isEmpty(System.getProperty("socksProxyHost"))) {
                // Any socksProxyVersion but "4", including none, gives SOCKS5.
                return "4".equals(System.getProperty("socksProxyVersion")) ? 2 : 3;
            }
        }
        return type;
    }

    public void setType(int value) {
        checkChangeable();
        type = value;
    }

    public String getHost() {
        // Follows the same order as getType, so type, host and port describe the same proxy.
        if (type == 0 && autoDetect) {
            String prefix = detectedHttpProxy();
            if (prefix != null) {
                return System.getProperty(prefix + ".proxyHost");
            }
            if (!TextUtil.isEmpty(System.getProperty("socksProxyHost"))) {
                return System.getProperty("socksProxyHost");
            }
        }
        return host;
    }

    public void setHost(String value) {
        checkChangeable();
        host = TextUtil.nullToEmpty(value);
    }

    public int getPort() {
        if (type == 0 && autoDetect) {
            String prefix = detectedHttpProxy();
            if (prefix != null) {
                // Without a usable port property, https falls back to 443 and http to 80.
                return StringUtils.toInt(System.getProperty(prefix + ".proxyPort"), prefix.equals("https") ? 443 : 80);
            }
            if (!TextUtil.isEmpty(System.getProperty("socksProxyHost"))) {
                return StringUtils.toInt(System.getProperty("socksProxyPort"), 1080);
            }
        }
        return port;
    }

    public void setPort(int value) {
        checkChangeable();
        port = value;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String value) {
        checkChangeable();
        user = TextUtil.nullToEmpty(value);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        checkChangeable();
        password = TextUtil.nullToEmpty(value);
    }

    /**
     * The credentials a type 1 tunnel sends after "Basic": the value set, or else
     * base64(user:password), or "" without a user.
     */
    public String getAuthorization() {
        if (authorization != null) {
            return authorization;
        }
        if (user.length() == 0) {
            return "";
        }
        // For example, user "u" and password "p" give base64("u:p") = "dTpw".
        return TextUtil.toAscii(TextUtil.base64Encode(TextUtil.toBytes(user + ":" + password)));
    }

    /** Sets the Basic credentials as sent; null or "" goes back to the user and password. */
    public void setAuthorization(String value) {
        checkChangeable();
        // "" is stored as null so that getAuthorization derives the value again.
        authorization = TextUtil.isEmpty(value) ? null : value;
    }

    public boolean isAutoDetect() {
        return autoDetect;
    }

    public void setAutoDetect(boolean value) {
        checkChangeable();
        autoDetect = value;
    }

    /** The JVM's "http.agent" property, or "" when it is not set. */
    public String getUserAgent() {
        return System.getProperty("http.agent", "");
    }

    /**
     * The request URI a Digest answer to the proxy names. A CONNECT names no path, so it is
     * empty.
     */
    public String getRequestUri() {
        return "";
    }

    /** "https" or "http" when that JVM proxy property is set, else null. */
    private static String detectedHttpProxy() {
        if (!TextUtil.isEmpty(System.getProperty("https.proxyHost"))) {
            return "https";
        }
        if (!TextUtil.isEmpty(System.getProperty("http.proxyHost"))) {
            return "http";
        }
        return null;
    }

    private void checkChangeable() {
        if (connected) {
            throw new DerException(211, "Action impossible in control's present state.");
        }
    }
}
