/*
 * Runs Connection's TLS modes against an echo peer thread on the loopback address. makeCertificate
 * builds one server SSLContext for the whole class and keeps the peer certificate's encoded bytes.
 * Each test calls startPeer before client, so listener exists when connect reads its port, and
 * close tears both down afterwards. The peer repeats every line it reads and adds to secureLines
 * only what arrived over an SSLSocket, so assertions on that list show which lines travelled
 * encrypted. Certificates are accepted by naming one, by accepting any, or by the owner's
 * callback, and a fourth case checks refusal.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * TLS through Connection against an in-process JDK TLS echo peer on 127.0.0.1, whose self-signed
 * certificate keytool makes at run time.
 */
class SslConnectionTest {

    /**
     * Static, so the one keystore made by the class setup lives in a single folder for every test.
     */
    @TempDir
    static Path dir;

    /**
     * Server side of every handshake, read by secure on the peer thread.
     */
    static SSLContext serverContext;

    /**
     * Encoded peer certificate, compared with what the client reports and with what the owner's
     * callback is given.
     */
    static byte[] serverCert;

    ServerSocket listener;

    Connection conn;

    /** Lines the peer read over TLS. */
    final List<String> secureLines = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void makeCertificate() throws Exception {
        Path store = dir.resolve("peer.p12");
        // keytool from the running JDK makes an RSA key pair with a self-signed certificate in a
        // PKCS12 store, with errors merged into its output for the assertion below.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-keysize", "2048", "-alias", "peer", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.toString(),
                "-storepass", "secret", "-keypass", "secret").redirectErrorStream(true).start();
        // A nonzero exit fails the setup, with keytool's output as the message.
        assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store.toFile())) {
            ks.load(in, "secret".toCharArray());
        }
        serverCert = ks.getCertificate("peer").getEncoded();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        serverContext = SSLContext.getInstance("TLS");
        // Only key managers are given; the null trust manager and random source arguments take the
        // JDK defaults.
        serverContext.init(kmf.getKeyManagers(), null, null);
    }

    @AfterEach
    void close() throws Exception {
        // conn is still null when a test fails before client() runs.
        if (conn != null) {
            conn.dispose();
        }
        listener.close();
    }

    /**
     * Starts the echo peer. Implicit: TLS from the first byte. Otherwise plain lines until
     * "STARTTLS", answered "GO", then TLS.
     */
    void startPeer(boolean implicit) throws Exception {
        // Port 0 lets the system pick a free port, which tests read back through getLocalPort; a
        // backlog of 1 serves the single client.
        listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread peer = new Thread(() -> {
            try (Socket plain = listener.accept()) {
                Socket s = implicit ? secure(plain) : plain;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                for (String line; (line = in.readLine()) != null;) {
                    // Lines read before STARTTLS come through the plain socket and are never
                    // recorded.
                    if (s instanceof SSLSocket) {
                        secureLines.add(line);
                    }
                    OutputStream out = s.getOutputStream();
                    // The GO reply still goes out in plain text, before the switch below.
                    out.write(((line.equals("STARTTLS") ? "GO" : line) + "\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    // The handshake starts on the same TCP socket right after GO, so the client
                    // must call startSSL only after reading GO; a new reader is needed because the
                    // old one reads the plain stream.
                    if (line.equals("STARTTLS")) {
                        s = secure(plain);
                        in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    }
                }
            } catch (Exception e) {
                // The client went away or refused the certificate.
            }
        });
        // Daemon, so a peer stuck in accept or a handshake cannot keep the JVM alive.
        peer.setDaemon(true);
        peer.start();
    }

    static Socket secure(Socket plain) throws Exception {
        // Layers TLS over the connected socket; autoClose false leaves closing plain to the peer's
        // try-with-resources.
        SSLSocket s = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
        s.setUseClientMode(false);
        // Handshaking here makes a refused certificate end the peer thread through the swallowed
        // exception.
        s.startHandshake();
        return s;
    }

    Connection client(Object owner, int sslMode) throws Exception {
        conn = new Connection(owner, null);
        conn.setTimeout(10);
        conn.setSslMode(sslMode);
        // The peer ends every reply with these bytes, and receive() is expected to return the line
        // without them.
        conn.setInputBuffer("\r\n".getBytes(StandardCharsets.US_ASCII));
        // Data then waits for receive() instead of going to the (absent) listeners.
        conn.setUseKeepAlive(false);
        return conn;
    }

    /**
     * Needs startPeer(true) and client first; checks the echo, that the peer saw the line only
     * over TLS, and that the reported server certificate is the peer's own.
     */
    void connectAndEcho(String line) throws Exception {
        conn.connect("127.0.0.1", listener.getLocalPort());
        conn.sendLine(line);
        assertEquals(line, conn.receive());
        assertEquals(List.of(line), secureLines);
        assertArrayEquals(serverCert, conn.getSslServerCert().getCertificate().getEncoded());
    }

    @Test
    void implicitAcceptsTheNamedCertificate() throws Exception {
        startPeer(true);
        client(null, 1).setSslCertificate(new SslCertificate(serverCert));
        connectAndEcho("named");
    }

    @Test
    void implicitAcceptsAnyCertificate() throws Exception {
        startPeer(true);
        client(null, 1).setAcceptAnyServerCert(true);
        connectAndEcho("any");
    }

    @Test
    void implicitAcceptsByTheOwnersEvent() throws Exception {
        startPeer(true);
        List<byte[]> asked = new CopyOnWriteArrayList<>();
        client(new ConnectionListener() {
            public void sendMessage(String msg) {
            }

            public void onSslServerAuthentication(byte[] cert, String host, String version, String status, boolean[] accept) {
                asked.add(cert);
                // Writing true into the one-element array accepts the offered certificate.
                accept[0] = true;
            }
        }, 1);
        connectAndEcho("owner");
        assertArrayEquals(serverCert, asked.get(0));
    }

    @Test
    void explicitNegotiatesAfterPlainLines() throws Exception {
        startPeer(false);
        client(null, 3).setAcceptAnyServerCert(true);
        conn.connect("127.0.0.1", listener.getLocalPort());
        conn.sendLine("plain");
        assertEquals("plain", conn.receive());
        conn.sendLine("STARTTLS");
        assertEquals("GO", conn.receive());
        // Called only after GO, since the peer begins its handshake right after sending it.
        conn.startSSL();
        conn.sendLine("secret");
        assertEquals("secret", conn.receive());
        // Only the line sent after the switch reached the peer over TLS.
        assertEquals(List.of("secret"), secureLines);
    }

    @Test
    void unacceptedCertificateFailsTheHandshake() throws Exception {
        startPeer(true);
        // No named certificate, no accept-any and no owner, so nothing accepts the self-signed
        // certificate.
        client(null, 1);
        // The refusal surfaces from connect itself with the rejection code, and the connection
        // ends up not connected.
        DerException e = assertThrows(DerException.class, () -> conn.connect("127.0.0.1", listener.getLocalPort()));
        assertEquals(SslProvider.ERROR_REJECTED, e.getCode());
        assertFalse(conn.isConnected());
    }
}
