/*
 * Runs the library's TCP client against a local echo server that copies every byte back; the
 * server is started once for the class and closed after all tests. The direct tests check line,
 * byte, file and fixed-length record traffic and the codes for a refused port and a read timeout.
 * The proxy tests run only when the proxy programs are installed: they start a SOCKS or HTTP proxy
 * on a free loopback port from a generated config and send the same echo exchange through it.
 * Events turns listener callbacks into strings so tests can assert on their content and order.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The TCP client through an echo server on 127.0.0.1, directly and through Debian's danted
 * (SOCKS4, SOCKS4a, SOCKS5 with user and password) and tinyproxy (HTTP CONNECT, Basic).
 */
class ConnectionTest {

    /**
     * System account for the SOCKS5 username method; it is created before the SOCKS test and
     * deleted in that test's finally block.
     */
    private static final String SOCKS_USER = "zvsockstest";

    private static final String SOCKS_PASSWORD = "Socks-Pass1";

    /**
     * Shared by every test; startEcho opens it, and stopEcho closes it, which also ends the accept
     * loop.
     */
    private static ServerSocket echo;

    /**
     * Static so the static helpers can use it; it holds the sent file, the proxy configs, their
     * logs and the pid file.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void startEcho() throws IOException {
        // Port 0 lets the OS choose a free port, which tests read back with getLocalPort; a
        // backlog of 50 on loopback only.
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // Accepts on its own thread and serves each connection on a further thread, so several
        // clients can be echoed at once.
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = echo.accept();
                    new Thread(() -> {
                        // transferTo copies until the client shuts its side, and the resource list
                        // closes the socket afterwards.
                        try (s; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
                            in.transferTo(out);
                        } catch (IOException e) {
                            // the client went away
                        }
                    }).start();
                }
            } catch (IOException e) {
                // closed by stopEcho
            }
        });
        // A daemon thread, so the blocked accept loop cannot keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @AfterAll
    static void stopEcho() throws IOException {
        // Closing makes the blocked accept throw, which ends the loop thread.
        echo.close();
    }

    /** Collects a connection's events as text. */
    static class Events implements ConnectionEventListener {
        /**
         * Copy-on-write, so the list can be written by whichever thread delivers callbacks while
         * the test thread reads it.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        public void onConnected(int code, String description) {
            list.add("connected " + code);
        }

        /**
         * Status and ready-to-send callbacks are not recorded, so assertions only see connect,
         * data, error and disconnect entries.
         */
        public void onConnectionStatus(String event, int code, String description) {
        }

        public void onDataIn(byte[] data, boolean eom) {
            // Example entry: "data one eom" for a line delivered with the end-of-message flag set.
            list.add("data " + new String(data, StandardCharsets.UTF_8) + (eom ? " eom" : ""));
        }

        public void onError(int code, String description) {
            list.add("error " + code);
        }

        public void onReadyToSend() {
        }

        public void onDisconnected(int code, String description) {
            list.add("disconnected " + code);
        }
    }

    @Test
    void linesBytesAFileAndRecordsGoThroughAnEchoServer() throws Exception {
        Events events = new Events();
        Connection c = new Connection(events, null);
        c.connect("127.0.0.1", echo.getLocalPort());
        assertTrue(c.isConnected());

        // In single-line mode receive returns one line without its terminator: the file written
        // with CRLF comes back as "from a file".
        c.setSingleLineMode(true);
        c.sendLine("one");
        c.sendLine("two");
        assertEquals("one", c.receive());
        assertEquals("two", c.receive());
        Path file = dir.resolve("lines.txt");
        Files.writeString(file, "from a file\r\n");
        c.sendFile(file.toString());
        assertEquals("from a file", c.receive());

        c.setSingleLineMode(false);
        // In byte mode the three bytes 1, 2, 3 come back as a three-character string.
        c.send(new byte[] {1, 2, 3});
        assertEquals("\1\2\3", c.receive());

        // With Recordlength=4, the 10 bytes arrive as the data events "abcd" and "efgh", and no
        // event starts with the tail "ij"; receive still returns all ten bytes.
        c.config("Recordlength=4");
        c.send("abcdefghij".getBytes(StandardCharsets.UTF_8));
        assertEquals("abcdefghij", c.receive());
        assertTrue(events.list.containsAll(List.of("data abcd", "data efgh")));
        assertFalse(events.list.stream().anyMatch(e -> e.startsWith("data ij")));
        // Each line sent in line mode produced its own data event flagged eom, and connecting
        // reported code 0.
        assertTrue(events.list.containsAll(List.of("connected 0", "data one eom", "data two eom", "data from a file eom")));

        c.disconnect();
        assertFalse(c.isConnected());
        assertEquals("disconnected 0", events.list.get(events.list.size() - 1));
    }

    @Test
    void aRefusedPortAndAReadTimeoutAreReportedWithTheirCodes() throws Exception {
        // Binding and then releasing a port gives a port that nothing listens on once the block
        // ends.
        int closedPort;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = s.getLocalPort();
        }
        Events events = new Events();
        Connection c = new Connection(events, null);
        // A refused connect throws DerException 10061 and reports the same code through
        // onConnected, not onError.
        DerException refused = assertThrows(DerException.class, () -> c.connect("127.0.0.1", closedPort));
        assertEquals(10061, refused.getCode());
        assertTrue(events.list.contains("connected 10061"));
        assertFalse(c.isConnected());

        // With a 1-second timeout, receive on a silent echo connection throws code 301; the 900 ms
        // bound allows for clock granularity. The connection stays open after the timeout, and
        // receive fails once it is closed.
        c.setTimeout(1);
        c.connect("127.0.0.1", echo.getLocalPort());
        long start = System.currentTimeMillis();
        assertEquals(301, assertThrows(DerException.class, c::receive).getCode());
        assertTrue(System.currentTimeMillis() - start >= 900);
        assertTrue(c.isConnected());
        c.disconnect();
        assertThrows(DerException.class, c::receive);
    }

    /** Connects through the proxy, sends a line and reads it back. */
    static String echoThrough(int type, int proxyPort, String user, String password, String host) {
        Connection c = new Connection(null, null);
        ConnectionOptions proxy = new ConnectionOptions();
        proxy.setType(type);
        proxy.setHost("127.0.0.1");
        proxy.setPort(proxyPort);
        proxy.setUser(user);
        proxy.setPassword(password);
        // The options describe the proxy; the host and port passed to connect are the target that
        // the proxy relays to.
        c.setFirewall(proxy);
        // A 10-second limit makes a proxy that swallows the line fail the test instead of hanging
        // it.
        c.setTimeout(10);
        c.setSingleLineMode(true);
        c.connect(host, echo.getLocalPort());
        try {
            c.sendLine("through " + type);
            // Returns the echoed text, e.g. "through 3" for type 3.
            return c.receive();
        } finally {
            // Runs even when receive throws, so a failed exchange does not leave the socket open.
            c.disconnect();
        }
    }

    static int freePort() throws IOException {
        // Binds port 0 and releases it at once, returning the number for a proxy config.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Starts a proxy and waits until it listens on the port. */
    static Process startProxy(int port, String... command) throws Exception {
        // Merges the proxy's stdout and stderr into a per-port log, which the failure message
        // quotes.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(dir.resolve("proxy-" + port + ".log").toFile()).start();
        // Polls every 50 ms for up to 10 seconds; the first TCP connect that succeeds ends the
        // wait, and the wait gives up early if the process has exited.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                if (!p.isAlive() || System.currentTimeMillis() > end) {
                    p.destroyForcibly();
                    throw new IllegalStateException("proxy did not start: " + Files.readString(dir.resolve("proxy-" + port + ".log")));
                }
                Thread.sleep(50);
            }
        }
    }

    static void stop(Process p) throws InterruptedException {
        // Asks the process to end, then kills it if it is still running after 5 seconds.
        p.destroy();
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
    }

    static boolean run(String... command) {
        try {
            // True only for exit status 0; a program that cannot be started counts as false.
            return new ProcessBuilder(command).redirectErrorStream(true).start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Makes the system user danted checks the SOCKS5 password against (needs root). */
    static boolean makeSocksUser() {
        // id fails for a missing account; useradd's own result is ignored, and chpasswd's exit
        // status decides the outcome.
        if (!run("id", SOCKS_USER)) {
            run("useradd", "-M", "-s", "/usr/sbin/nologin", SOCKS_USER);
        }
        try {
            Process p = new ProcessBuilder("chpasswd").redirectErrorStream(true).start();
            // chpasswd reads "user:password" lines from stdin; closing the stream ends its input
            // so waitFor can return.
            try (OutputStream in = p.getOutputStream()) {
                in.write((SOCKS_USER + ":" + SOCKS_PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
            }
            return p.waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void socksProxiesCarryTheConnectionAndRefuseAWrongPassword() throws Exception {
        // These assumptions skip the test instead of failing it when the daemon is absent or the
        // account cannot be made.
        assumeTrue(Files.isExecutable(Path.of("/usr/sbin/danted")), "danted (dante-server) is not installed");
        assumeTrue(makeSocksUser(), "cannot make a system user for danted's username method");
        int port = freePort();
        Path conf = dir.resolve("danted.conf");
        // Listens on the free loopback port, accepts the username method or none, and allows only
        // the connect command from loopback clients.
        Files.writeString(conf, "logoutput: " + dir.resolve("danted.log") + "\n"
                + "internal: 127.0.0.1 port = " + port + "\n"
                + "external: 127.0.0.1\n"
                + "socksmethod: username none\n"
                + "clientmethod: none\n"
                + "user.privileged: root\n"
                + "user.unprivileged: nobody\n"
                + "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n"
                + "socks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 command: connect }\n");
        Process danted = startProxy(port, "/usr/sbin/danted", "-f", conf.toString(), "-p", dir.resolve("danted.pid").toString());
        try {
            // Types 2 and 6 connect without credentials, and type 3 with the account's password;
            // types 6 and 3 name the target as "localhost".
            assertEquals("through 2", echoThrough(2, port, "", "", "127.0.0.1"));
            assertEquals("through 6", echoThrough(6, port, "", "", "localhost"));
            assertEquals("through 3", echoThrough(3, port, SOCKS_USER, SOCKS_PASSWORD, "localhost"));
            // A wrong password surfaces as DerException 118 with a message naming the user.
            DerException refused = assertThrows(DerException.class, () -> echoThrough(3, port, SOCKS_USER, "wrong", "127.0.0.1"));
            assertEquals(118, refused.getCode());
            assertEquals("Firewall error. User " + SOCKS_USER + " not accepted.", refused.getMessage());
        } finally {
            stop(danted);
            // The account is deleted even when an assertion fails.
            run("userdel", SOCKS_USER);
        }
    }

    @Test
    void anHttpTunnelWithBasicAuthCarriesTheConnectionAndRefusesAWrongPassword() throws Exception {
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/tinyproxy")), "tinyproxy is not installed");
        int port = freePort();
        Path conf = dir.resolve("tinyproxy.conf");
        // BasicAuth makes the proxy demand the tunneluser credentials; Allow limits clients to
        // loopback.
        Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nAllow 127.0.0.1\n"
                + "BasicAuth tunneluser Tunnel-Pass1\nMaxClients 10\n");
        Process tinyproxy = startProxy(port, "/usr/bin/tinyproxy", "-d", "-c", conf.toString());
        try {
            assertEquals("through 1", echoThrough(1, port, "tunneluser", "Tunnel-Pass1", "127.0.0.1"));
            DerException refused = assertThrows(DerException.class, () -> echoThrough(1, port, "tunneluser", "wrong", "127.0.0.1"));
            assertEquals(118, refused.getCode());
            // The message carries the proxy's status line; the pattern accepts HTTP/1.0 or 1.1 and
            // status 401 or 407.
            assertTrue(refused.getMessage().matches("Firewall error\\. HTTP/1\\.[01] 40[17] .*"), refused.getMessage());
        } finally {
            stop(tinyproxy);
        }
    }
}
