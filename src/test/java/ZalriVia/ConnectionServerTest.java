package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ConnectionServer on 127.0.0.1 with JDK Socket and SSLSocket clients; the TLS server's PKCS12
 * store is made by keytool at run time.
 */
class ConnectionServerTest {

    @TempDir
    Path dir;

    final Events events = new Events();

    /**
     * Every client socket the test opens, so tearDown can close them.
     */
    final List<Socket> clients = new ArrayList<>();

    /**
     * Set by listen; it stays null if a test never calls listen, which tearDown checks.
     */
    ConnectionServer server;

    /** Records every event as one line of text. */
    static class Events implements EventHandler {

        /**
         * Copy-on-write, so the test can iterate while the server's threads append.
         */
        final List<String> lines = new CopyOnWriteArrayList<>();

        public void onAccept(String remoteAddress, int remotePort, boolean[] accept) {
            // Logs accept[0] as the handler leaves it; this handler never changes it, so the line
            // shows the value the server passed in.
            lines.add("accept " + remoteAddress + " " + accept[0]);
        }

        public void onData(String id, byte[] data, boolean eol) {
            lines.add("data " + new String(data, StandardCharsets.UTF_8) + " " + id + " " + eol);
        }

        public void onClosed(String id, int code, String description) {
            lines.add("closed " + id + " " + code);
        }

        public void onFailed(String id, int code, String description) {
            lines.add("failed " + id + " " + code + " " + description);
        }

        public void onError(String id, int code, String description) {
            lines.add("error " + id + " " + code + " " + description);
        }

        public void onDone(String id) {
            lines.add("done " + id);
        }

        /** Waits for an event starting with the prefix and returns it. */
        String await(String prefix) throws InterruptedException {
            // Polls every 10 ms for up to 10 seconds and returns the earliest line that matches.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                for (String line : lines) {
                    if (line.startsWith(prefix)) {
                        return line;
                    }
                }
                Thread.sleep(10);
            }
            throw new AssertionError("no event " + prefix + " in " + lines);
        }

        /** The connection ID of the client that sent this first line. */
        String idOf(String firstLine) throws InterruptedException {
            // A data line reads data, text, ID and eol separated by spaces, so index 2 is the ID
            // only when the first line contains no spaces.
            return await("data " + firstLine + " ").split(" ")[2];
        }
    }

    /** Also takes the TLS events, which puts the server's sessions in server-side TLS. */
    static class SslEvents extends Events implements SslListener {

        public void onSslMessage(String id, String message) {
            lines.add("ssl " + id + " " + message);
        }

        public void onSslRequest(String id, byte[] certificate, String host, String protocol, String status,
                boolean[] accept) {
            lines.add("certificate " + id);
        }
    }

    @AfterEach
    void tearDown() throws Exception {
        for (Socket c : clients) {
            c.close();
        }
        if (server != null) {
            server.dispose(true);
        }
    }

    ConnectionServer listen(EventHandler handler) {
        server = new ConnectionServer(handler, null);
        server.setLocalHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getLocalPort then reads the real one.
        server.setLocalPort(0);
        // With CRLF as the terminator, each data event carries one line without it and eol set to
        // true, as the data lines checked in the tests show.
        server.setBuffer("\r\n".getBytes(StandardCharsets.US_ASCII));
        return server;
    }

    Socket connect(String firstLine) throws Exception {
        Socket c = new Socket("127.0.0.1", server.getLocalPort());
        // A 10-second read timeout, so a missing reply fails the test instead of hanging it.
        c.setSoTimeout(10000);
        clients.add(c);
        // This first line identifies the client in the server's data events.
        c.getOutputStream().write((firstLine + "\r\n").getBytes(StandardCharsets.US_ASCII));
        return c;
    }

    static String readLine(Socket c) throws Exception {
        // Reads one line through a new reader over the socket's stream.
        return new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    static void awaitEmpty(ConnectionServer s) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Connections leave the list only after their close events, so this polls for up to 10
        // seconds before asserting.
        while (!s.getConnections().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(s.getConnections().isEmpty(), "connections left: " + s.getConnections());
    }

    @Test
    void acceptsTwoClientsAndPassesTheirData() throws Exception {
        listen(events).setListening(true);
        connect("one");
        connect("two");
        // Both first lines must arrive before the accepts are counted, so both accepts have been
        // recorded.
        String one = events.idOf("one");
        String two = events.idOf("two");
        assertFalse(one.equals(two));
        assertEquals("accept 127.0.0.1 true", events.await("accept"));
        assertEquals(2, events.lines.stream().filter(l -> l.startsWith("accept")).count());
        assertEquals("data one " + one + " true", events.await("data one"));
        assertEquals(2, server.getConnections().size());
    }

    @Test
    void sendsALineToOneConnection() throws Exception {
        listen(events).setListening(true);
        Socket first = connect("one");
        Socket second = connect("two");
        String one = events.idOf("one");
        events.idOf("two");
        server.sendLine(one, "hello one");
        assertEquals("hello one", readLine(first));
        // A short timeout: the second client must receive nothing, so its read must time out.
        second.setSoTimeout(300);
        assertThrows(SocketTimeoutException.class, () -> second.getInputStream().read());
    }

    @Test
    void closesOneConnectionAndHearsAClientClose() throws Exception {
        listen(events).setListening(true);
        Socket first = connect("one");
        Socket second = connect("two");
        String one = events.idOf("one");
        String two = events.idOf("two");
        server.closeConnection(one);
        // -1 is the end of the stream: the server closed its side.
        assertEquals(-1, first.getInputStream().read());
        // A close from the server side reports code 0 and is followed by done for the same ID.
        events.await("closed " + one + " 0");
        events.await("done " + one);
        assertEquals(1, server.getConnections().size());
        second.close();
        // A close from the client side reports the same code 0.
        events.await("closed " + two + " 0");
        events.await("done " + two);
        awaitEmpty(server);
    }

    @Test
    void shutdownClosesEveryConnectionAndStopsListening() throws Exception {
        listen(events).setListening(true);
        int port = server.getLocalPort();
        Socket first = connect("one");
        Socket second = connect("two");
        events.idOf("one");
        events.idOf("two");
        server.shutdown();
        // The list is empty as soon as shutdown returns, without polling.
        assertTrue(server.getConnections().isEmpty());
        assertEquals(-1, first.getInputStream().read());
        assertEquals(-1, second.getInputStream().read());
        // Each of the two connections got its done event.
        assertEquals(2, events.lines.stream().filter(l -> l.startsWith("done")).count());
        // The listening socket is closed, so the port refuses new connections.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void servesTlsWithACertificateFromAStore() throws Exception {
        Path store = dir.resolve("server.p12");
        // keytool from the running JDK makes a self-signed RSA key pair for CN=localhost in a
        // PKCS12 store.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "server", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        // The exit code must be 0; keytool's merged output serves as the failure message.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        SslEvents tls = new SslEvents();
        listen(tls);
        server.setCertStoreType("PKCS12");
        server.setCertStore(store.toString());
        server.setCertStorePassword("secret");
        server.setCertSubject("CN=localhost");
        // With SslStartMode 1 the server answers a TLS handshake right after accepting, which the
        // client starts below before sending any data.
        server.setSslStartMode(1);
        server.setListening(true);

        SSLContext trustAll = SSLContext.getInstance("TLS");
        // A trust manager whose checks do nothing, so the client accepts the store's self-signed
        // certificate.
        trustAll.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLSocket c = (SSLSocket) trustAll.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        clients.add(c);
        c.setSoTimeout(10000);
        c.startHandshake();
        // The server presented the certificate that matches the subject set above.
        assertEquals("CN=localhost", ((X509Certificate) c.getSession().getPeerCertificates()[0])
                .getSubjectX500Principal().getName());
        OutputStream out = c.getOutputStream();
        out.write("secret\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        // The first line arrives as plain data once decrypted and identifies the TLS connection.
        String id = tls.idOf("secret");
        // The completed handshake is also reported through the SSL listener.
        tls.await("ssl " + id + " TLS handshake complete");
        server.sendLine(id, "over tls");
        assertEquals("over tls", readLine(c));
        server.shutdown();
        // Shutdown also closes TLS connections and reports them as closed.
        tls.await("closed " + id);
    }

    @Test
    void refusesUnknownIdsAndTlsWithoutACertificate() throws Exception {
        listen(events).setListening(true);
        // An ID that no connection has fails with code 126.
        DerException unknown = assertThrows(DerException.class, () -> server.sendText("12345", "x"));
        assertEquals(126, unknown.getCode());
        server.shutdown();

        ConnectionServer noCert = new ConnectionServer(events, null);
        noCert.setLocalHost("127.0.0.1");
        noCert.setSslStartMode(1);
        // TLS with no certificate settings fails when listening starts, with code 281, and leaves
        // the server not listening.
        DerException missing = assertThrows(DerException.class, () -> noCert.setListening(true));
        assertEquals(281, missing.getCode());
        assertFalse(noCert.isListening());
    }
}
