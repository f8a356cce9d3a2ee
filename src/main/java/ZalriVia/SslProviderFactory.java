package ZalriVia;

import javax.net.ssl.SSLContext;

/**
 * Makes the {@link SslProvider} of a connection.
 */
public class SslProviderFactory {

    private SslProviderFactory() {
    }

    /**
     * Returns a provider that reports to the connection and wakes threads waiting on lock, or null
     * when this JDK has no TLS.
     */
    public static SslProvider create(Connection connection, Object lock) {
        try {
            // Probe only: without a TLS provider getInstance throws, and that or any failure of
            // the constructor yields null.
            SSLContext.getInstance("TLS");
            return new SslProvider(connection, lock);
        } catch (Exception e) {
            return null;
        }
    }
}
