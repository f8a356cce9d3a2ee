package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The FTP client against Apache FtpServer on 127.0.0.1: one listener for plain FTP and explicit
 * TLS (AUTH TLS), one for implicit TLS, with a key pair keytool makes for the run.
 */
class FtpClientTest {

    /**
     * The only account the server knows; tests change the client's password just to provoke a
     * refusal.
     */
    private static final String USER = "alice";

    private static final String PASSWORD = "Secret-1";

    /**
     * Static, so JUnit creates it once for the class; it holds the keystore, the server's home and
     * the local transfer files.
     */
    @TempDir
    static Path dir;

    /**
     * Root of the account's FTP tree, so a remote /pasv/data.bin is home/pasv/data.bin on disk.
     */
    private static Path home;

    /**
     * Stays null if startServer fails before createServer, which is why stopServer checks it.
     */
    private static FtpServer server;

    /**
     * Listener that speaks plain FTP and also answers AUTH TLS; the port is known only after start
     * because the listener binds to port 0.
     */
    private static int plainPort;

    /**
     * Listener whose connections begin with the TLS handshake before any FTP reply.
     */
    private static int implicitPort;

    /** The server's certificate, PEM. */
    private static String serverCert;

    /**
     * Fixtures.run throws an AssertionError on a nonzero exit, so a failed keytool run stops the
     * class here, before any listener exists.
     */
    @BeforeAll
    static void startServer() throws Exception {
        home = Files.createDirectories(dir.resolve("home"));
        Path keystore = dir.resolve("server.p12");
        // Uses the keytool of the JVM running the tests, so no other JDK on the PATH is needed.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Fixtures.run(dir.toFile(), keytool, "-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", "store-pass", "-keypass", "store-pass");
        // -rfc prints the certificate as PEM text, which run returns; sessionOverTls passes that
        // text to setTrustedCa.
        serverCert = Fixtures.run(dir.toFile(), keytool, "-exportcert", "-rfc", "-alias", "ftp", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "store-pass");

        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keystore.toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("store-pass");

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        plain.setPort(0);
        // The SSL configuration on the plain listener is what lets it accept AUTH TLS for explicit
        // mode.
        plain.setSslConfiguration(ssl.createSslConfiguration());
        factory.addListener("default", plain.createListener());
        ListenerFactory implicit = new ListenerFactory();
        implicit.setServerAddress("127.0.0.1");
        implicit.setPort(0);
        implicit.setSslConfiguration(ssl.createSslConfiguration());
        // Implicit SSL makes the handshake come first on connect, so only a client set to start
        // TLS at once can talk to this listener.
        implicit.setImplicitSsl(true);
        factory.addListener("implicit", implicit.createListener());

        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.toString());
        // Write permission lets the session create directories, upload, append, rename, delete and
        // remove directories.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);

        server = factory.createServer();
        server.start();
        // Read only after server.start, when the listeners have bound their real ports.
        plainPort = factory.getListener("default").getPort();
        implicitPort = factory.getListener("implicit").getPort();
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Collects the client's events. */
    static class Events implements FtpListener {
        /**
         * Holds "start <direction>" and "end <direction>" entries; copy-on-write lists let the
         * test read what the callbacks appended without locking.
         */
        final List<String> list = new CopyOnWriteArrayList<>();

        final List<String> trail = new CopyOnWriteArrayList<>();

        /**
         * Overwritten on each onTransfer call; volatile so the test thread sees the last value
         * written.
         */
        volatile Thread transferThread;

        public void onConnectionStatus(String event, int code, String description) {
        }

        public void onStartTransfer(int direction) {
            list.add("start " + direction);
        }

        public void onTransfer(int direction, long bytes, int percent, byte[] data) {
            // sessionOverPlainFtp compares this with its own thread, which shows that transfer
            // callbacks run on the caller's thread.
            transferThread = Thread.currentThread();
        }

        public void onEndTransfer(int direction) {
            list.add("end " + direction);
        }

        public void onError(int code, String description) {
        }

        public void onTrail(int direction, String message) {
            // Each entry is the direction, a space and the message, so a sent command shows up as
            // "0 PASV" or "0 PROT P".
            trail.add(direction + " " + message);
        }

        public void onDirList(String entry, String name, boolean dir, long size, String time) {
        }
    }

    /**
     * Every test client starts from these settings; a test then overrides single values, such as
     * the password.
     */
    private static FtpClient client(Events events, int port) {
        FtpClient c = new FtpClient(events, null);
        c.setRemoteHost("127.0.0.1");
        c.setRemotePort(port);
        c.setUsername(USER);
        c.setPassword(PASSWORD);
        c.setTimeout(20);
        return c;
    }

    /**
     * getListEntries returns untyped objects, so each one is cast; the error gives the entry count
     * to show what the listing held.
     */
    private static ListEntry entry(FtpClient c, String name) {
        for (Object o : c.getListEntries()) {
            if (((ListEntry) o).getFileName().equals(name)) {
                return (ListEntry) o;
            }
        }
        throw new AssertionError(name + " not listed in " + c.getListEntries().size() + " entries");
    }

    /**
     * Runs the whole session once with PASV and once with PORT data connections; each run works in
     * its own directory, so the two runs never collide.
     */
    @ParameterizedTest(name = "passive={0}")
    @ValueSource(booleans = {true, false})
    void sessionOverPlainFtp(boolean passive) throws Exception {
        Events events = new Events();
        FtpClient c = client(events, plainPort);
        c.setPassive(passive);
        c.logon();
        String base = passive ? "pasv" : "port";
        c.makeDirectory(base);
        c.setCurrentDirectory(base);
        assertEquals("/" + base, c.getCurrentDirectory());
        c.makeDirectory("sub");

        // binary: a local file up, a stream appended, the file down into a local file
        byte[] data = new byte[300_000];
        // The fixed seed makes the 300,000 random bytes the same on every run.
        new Random(7).nextBytes(data);
        // The appended bytes hold both a CRLF and a bare LF, so any line-ending change in binary
        // mode would break the byte comparison.
        byte[] more = "\r\nappended\n".getBytes(StandardCharsets.US_ASCII);
        Path local = dir.resolve(base + "-up.bin");
        Files.write(local, data);
        // Type 2 is the binary transfer here; the ASCII part below uses 1.
        c.setTransferType(2);
        c.setRemoteFile("data.bin");
        c.setLocalFile(local.toString());
        // putFile reads the local file set just above; append2 then sends the input stream, so the
        // remote file becomes data followed by more.
        c.putFile();
        c.setInputStream(new ByteArrayInputStream(more));
        c.append2();
        byte[] whole = new byte[data.length + more.length];
        System.arraycopy(data, 0, whole, 0, data.length);
        System.arraycopy(more, 0, whole, data.length, more.length);
        // The upload is checked on the server's disk, not through the client, so a download error
        // cannot hide an upload error.
        assertArrayEquals(whole, Files.readAllBytes(home.resolve(base).resolve("data.bin")));
        Path down = dir.resolve(base + "-down.bin");
        c.setLocalFile(down.toString());
        c.getFile();
        assertArrayEquals(whole, Files.readAllBytes(down));
        // getFileSize must report whole.length: the 300,000 data bytes plus the 11 appended bytes.
        assertEquals(whole.length, c.getFileSize());
        // The put and the append are uploads (direction 0) and the get is a download (direction
        // 1); each transfer gives exactly one start and one end.
        assertEquals(List.of("start 0", "end 0", "start 0", "end 0", "start 1", "end 1"), events.list);
        assertEquals(Thread.currentThread(), events.transferThread);

        // ASCII: lines end in CRLF on the wire and in LF here
        String text = "first line\nsecond line\n";
        c.setTransferType(1);
        c.setRemoteFile("text.txt");
        // setLocalFile still names the binary file, so the text check below holds only if putFile
        // sends this stream.
        c.setInputStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.US_ASCII)));
        c.putFile();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        c.setOutputStream(got);
        c.getFile();
        // The LF text goes out with CRLF endings in ASCII mode and comes back with LF, so the
        // string must match unchanged.
        assertEquals(text, got.toString(StandardCharsets.US_ASCII));

        // Sets a known instant on the server's file, which getModificationTime must then report.
        long mtime = 1_700_000_000_000L;
        Files.setLastModifiedTime(home.resolve(base).resolve("text.txt"), FileTime.fromMillis(mtime));
        // The expected string is formatted in the JVM's default time zone, on a 12-hour clock with
        // an AM/PM marker.
        assertEquals(new SimpleDateFormat("M/d/yyyy hh:mm:ss a").format(new Date(mtime)), c.getModificationTime());

        // An empty remote file lists the current directory: sub, data.bin and text.txt, which
        // makes three entries.
        c.setRemoteFile("");
        c.listDirectory();
        assertEquals(3, c.getListEntries().size());
        assertTrue(entry(c, "sub").isDirectory());
        assertFalse(entry(c, "data.bin").isDirectory());
        assertEquals(whole.length, entry(c, "data.bin").getFileSize());
        // listNames fills the same entry list; it must again hold three entries, text.txt among
        // them.
        c.listNames();
        assertEquals(3, c.getListEntries().size());
        entry(c, "text.txt");
        // With MLSD the listing gives type, size and a modify timestamp that starts with digits
        // for year, month and day.
        c.config("UseMLSD=true");
        c.listDirectory();
        assertTrue(entry(c, "sub").isDirectory());
        assertEquals(whole.length, entry(c, "data.bin").getFileSize());
        assertTrue(entry(c, "text.txt").getFileTime().startsWith("20231114"));

        c.setRemoteFile("text.txt");
        // rename acts on the remote file set just above, so text.txt becomes renamed.txt.
        c.rename("renamed.txt");
        c.deleteFile("data.bin");
        c.removeDirectory("sub");
        c.setRemoteFile("");
        c.listNames();
        assertEquals(1, c.getListEntries().size());
        assertEquals("renamed.txt", ((ListEntry) c.getListEntries().get(0)).getFileName());
        assertTrue(events.trail.stream().anyMatch(l -> l.startsWith(passive ? "0 PASV" : "0 PORT 127,0,0,1,")));
        c.quit();
        assertFalse(c.isConnected());
    }

    /**
     * Wrong passwords and missing files must raise DerException with the server's reply code, and
     * the client must stay usable afterwards.
     */
    @Test
    void serverRefusalsAreReportedWithItsReply() throws Exception {
        FtpClient c = client(new Events(), plainPort);
        c.setPassword("wrong");
        // The failed logon must put the 530 reply in the message and leave no connection open.
        DerException e = assertThrows(DerException.class, c::logon);
        assertTrue(e.getMessage().contains("530"), e.getMessage());
        assertFalse(c.isConnected());

        c.setPassword(PASSWORD);
        c.setPassive(true);
        c.setRemoteFile("missing.txt");
        Path local = dir.resolve("missing.txt");
        c.setLocalFile(local.toString());
        // No logon call comes between the failed logon and this getFile, yet the server's 550
        // refusal is expected, so getFile must reach the server by itself.
        e = assertThrows(DerException.class, c::getFile);
        assertTrue(e.getMessage().contains("550"), e.getMessage());
        // A refused download must not leave a local file behind.
        assertFalse(Files.exists(local));
        e = assertThrows(DerException.class, () -> c.deleteFile("missing.txt"));
        // This server answers a DELE of a missing file with 450, and the client must pass that
        // reply text on.
        assertTrue(e.getMessage().contains("450 Can't delete file"), e.getMessage());
        c.setStartByte("x");
        // A start byte that is not a number throws with code 202.
        assertEquals(202, assertThrows(DerException.class, c::getFile).getCode());
        // Reset, so the listing below is not refused for the same reason.
        c.setStartByte("0");
        // the session goes on after a refusal
        c.listNames();
        c.quit();
    }

    /** RFC 959's multi-line form: the lines between the first and the last need not carry the code. */
    @Test
    void aMultiLineReplyToUserStillLogsOn() throws Exception {
        // A scripted peer on a free port sends exact reply bytes that the test chooses; a backlog
        // of one suits the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Thread peer = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = s.getOutputStream();
                    out.write("220 ready\r\n".getBytes(StandardCharsets.US_ASCII));
                    for (String l = in.readLine(); l != null; l = in.readLine()) {
                        String reply = l.startsWith("USER") ? "331-Password required\r\n for alice.\r\n331 Send PASS.\r\n"
                            : l.startsWith("PASS") ? "230 Logged in.\r\n" : l.startsWith("QUIT") ? "221 Bye.\r\n" : "200 OK.\r\n";
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (IOException ignored) {
                    // the client closed
                }
            });
            // A daemon thread, so a peer still blocked in readLine cannot keep the JVM alive.
            peer.setDaemon(true);
            peer.start();
            FtpClient c = client(new Events(), server.getLocalPort());
            c.logon();
            assertTrue(c.isConnected());
            c.quit();
        }
    }

    /**
     * The explicit run upgrades the plain listener with AUTH TLS; the implicit run uses the
     * listener that starts with a handshake.
     */
    @ParameterizedTest(name = "implicit={0}")
    @ValueSource(booleans = {false, true})
    void sessionOverTls(boolean implicit) throws Exception {
        Events events = new Events();
        FtpClient c = client(events, implicit ? implicitPort : plainPort);
        // 1 selects implicit TLS and 2 explicit AUTH TLS, as this test and
        // untrustedServerCertificateFailsTheLogon use them.
        c.setSslStartMode(implicit ? 1 : 2);
        // Trusts the self-signed certificate exported in startServer;
        // untrustedServerCertificateFailsTheLogon shows the logon is rejected without it.
        c.setTrustedCa(serverCert);
        // The explicit run uses passive data connections and the implicit run active ones, so both
        // kinds are tried under TLS.
        c.setPassive(!implicit);
        c.logon();
        assertNotNull(c.getSslServerCert());
        // PROT P in the trail shows the client asked for protected data connections, so the
        // transfers below also run over TLS.
        assertTrue(events.trail.contains("0 PROT P"));
        String name = implicit ? "implicit.bin" : "explicit.bin";
        byte[] data = new byte[100_000];
        new Random(3).nextBytes(data);
        c.setTransferType(2);
        c.setRemoteFile(name);
        c.setInputStream(new ByteArrayInputStream(data));
        c.putFile();
        c.setRemoteFile("");
        c.listDirectory();
        // The listing is itself a data transfer, and it must report the full size of the upload.
        assertEquals(data.length, entry(c, name).getFileSize());
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        c.setRemoteFile(name);
        c.setOutputStream(got);
        c.getFile();
        assertArrayEquals(data, got.toByteArray());
        c.quit();
    }

    /**
     * Feeds listing lines straight to parseDirEntry with no connection; the built-in parsing and
     * the two configured formats each add entries to the one list checked at the end.
     */
    @Test
    void listingLinesOfOtherServers() {
        FtpClient c = new FtpClient(null, null);
        // Date, time, then <DIR> or a size, then the name; <DIR> gives a directory of size 0, and
        // the names keep their inner spaces.
        c.parseDirEntry("03-14-24  09:05PM       <DIR>          Reports", 5);
        c.parseDirEntry("03-14-24  09:05PM            1234567 big file.zip", 5);
        // Each token names a column; the two time tokens are joined with a space, and the type D
        // gives a directory.
        c.config("DirEntryFormat=type size time time name");
        c.parseDirEntry("D 4096 2024-01-01 12:00 my dir", 5);
        // Before the bar are the regex group numbers that the expected output matches to name,
        // size, time and type; the type value after the equals sign, f, yields a directory, and
        // the comma is dropped from 1,024.
        c.config("DirEntryPattern=4,2,3,1=f|^(\\w)\\s+([\\d,]+)\\s+(\\S+)\\s+(.*)$");
        c.parseDirEntry("f 1,024 noon a b", 5);
        List<String> got = new java.util.ArrayList<>();
        for (Object o : c.getListEntries()) {
            ListEntry e = (ListEntry) o;
            got.add(e.getFileName() + "|" + e.isDirectory() + "|" + e.getFileSize() + "|" + e.getFileTime());
        }
        assertEquals(List.of("Reports|true|0|03-14-24  09:05PM", "big file.zip|false|1234567|03-14-24  09:05PM",
                "my dir|true|4096|2024-01-01 12:00", "a b|true|1024|noon"), got);
    }

    @Test
    void untrustedServerCertificateFailsTheLogon() {
        // No trusted CA is set, so the self-signed certificate from startServer must be refused
        // during the logon.
        FtpClient c = client(new Events(), plainPort);
        c.setSslStartMode(2);
        DerException e = assertThrows(DerException.class, c::logon);
        assertEquals(SslProvider.ERROR_REJECTED, e.getCode(), e.getMessage());
        assertFalse(c.isConnected());
    }
}
