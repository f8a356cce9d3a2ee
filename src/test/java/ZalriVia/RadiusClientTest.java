package ZalriVia;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_16LE;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.AccessRequest;
import org.tinyradius.packet.RadiusPacket;
import org.tinyradius.util.RadiusServer;

/**
 * RadiusClient against TinyRadius on 127.0.0.1 (PAP by TinyRadius, MS-CHAPv2 checked here per RFC 2759, since
 * TinyRadius cannot), and against Debian's freeradius when it is installed.
 */
class RadiusClientTest {

    private static final String SECRET = "testing123";
    private static final String USER = "alice";
    private static final String PASSWORD = "pass word";

    private static DatagramSocket serverSocket;
    private static RadiusServer server;
    /** The requests the server received, in order. */
    private static final List<AccessRequest> requests = Collections.synchronizedList(new ArrayList<AccessRequest>());

    @BeforeAll
    static void startServer() throws Exception {
        serverSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        server = new RadiusServer() {
            @Override
            public String getSharedSecret(InetSocketAddress client) {
                return SECRET;
            }

            @Override
            public String getUserPassword(String user) {
                return USER.equals(user) ? PASSWORD : null;
            }

            @Override
            protected DatagramSocket getAuthSocket() {
                return serverSocket;
            }

            @Override
            public RadiusPacket accessRequestReceived(AccessRequest request, InetSocketAddress client)
                    throws org.tinyradius.util.RadiusException {
                requests.add(request);
                if (!AccessRequest.AUTH_MS_CHAP_V2.equals(request.getAuthProtocol())) {
                    RadiusPacket reply = super.accessRequestReceived(request, client);
                    if (reply.getPacketType() == RadiusPacket.ACCESS_ACCEPT) {
                        reply.addAttribute("Reply-Message", "Welcome");
                        reply.addAttribute("Reply-Message", "Have fun");
                    }
                    return reply;
                }
                byte[] challenge = request.getAttribute(311, 11).getAttributeData();
                byte[] response = request.getAttribute(311, 25).getAttributeData();
                byte[] expected = ntResponse(challenge, Arrays.copyOfRange(response, 2, 18), request.getUserName(),
                        getUserPassword(request.getUserName()));
                if (Arrays.equals(expected, Arrays.copyOfRange(response, 26, 50))) {
                    return new RadiusPacket(RadiusPacket.ACCESS_ACCEPT, request.getPacketIdentifier());
                }
                RadiusPacket reject = new RadiusPacket(RadiusPacket.ACCESS_REJECT, request.getPacketIdentifier());
                RadiusAttribute error = new RadiusAttribute(2, ("\u0000E=691 R=0 V=3").getBytes(ISO_8859_1));
                error.setVendorId(311);
                VendorSpecificAttribute vendor = new VendorSpecificAttribute(311);
                vendor.addSubAttribute(error);
                reject.addAttribute(vendor);
                return reject;
            }
        };
        server.setAuthPort(serverSocket.getLocalPort());
        server.start(true, false);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        serverSocket.close();
    }

    /** The NT-Response of RFC 2759 §8: DES of the challenge hash under the three parts of the password's MD4. */
    static byte[] ntResponse(byte[] authChallenge, byte[] peerChallenge, String user, String password) {
        try {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
            sha1.update(peerChallenge);
            sha1.update(authChallenge);
            byte[] challengeHash = Arrays.copyOf(sha1.digest(user.getBytes(ISO_8859_1)), 8);
            byte[] pw = (password == null ? "" : password).getBytes(UTF_16LE);
            byte[] hash = new byte[21];
            MD4Digest md4 = new MD4Digest();
            md4.update(pw, 0, pw.length);
            md4.doFinal(hash, 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int k = 0; k < 3; k++) {
                long bits = 0;
                for (int i = 0; i < 7; i++) {
                    bits = bits << 8 | (hash[7 * k + i] & 0xff);
                }
                byte[] key = new byte[8];
                for (int i = 0; i < 8; i++) {
                    key[i] = (byte) ((bits >> (49 - 7 * i)) << 1);
                }
                Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
                out.write(des.doFinal(challengeHash));
            }
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Collects the client's events. */
    static class Events implements RadiusListener {
        final List<String> errors = new ArrayList<String>();
        final List<String> attributes = new ArrayList<String>();

        public void onError(int code, String description) {
            errors.add(code + " " + description);
        }

        public void onAttribute(int type, String name, byte[] value) {
            attributes.add(name + "=" + new String(value, ISO_8859_1));
        }
    }

    private static RadiusClient client(Events events, int port, int mode, String password, String secret) {
        RadiusClient client = new RadiusClient(events, null);
        client.setRemoteHost("127.0.0.1");
        client.setPort(port);
        client.setTimeout(5);
        client.setMode(mode);
        client.setUserName(USER);
        client.setPassword(password);
        client.setSharedSecret(secret.getBytes(ISO_8859_1));
        return client;
    }

    private static byte[] replyValue(RadiusClient client, int type) {
        for (Object o : client.getAttributes()) {
            RadiusAttributeHandler attribute = (RadiusAttributeHandler) o;
            if (attribute.getType() == type) {
                return attribute.getValue();
            }
        }
        return null;
    }

    @Test
    void papAcceptedWithReplyAttributesThatAreNotSentAgain() {
        Events events = new Events();
        RadiusClient client = client(events, serverSocket.getLocalPort(), 1, PASSWORD, SECRET);
        client.authenticate();
        assertArrayEquals("Welcome".getBytes(ISO_8859_1), replyValue(client, 18));
        assertEquals(List.of("Reply-Message=Welcome", "Reply-Message=Have fun"), events.attributes);

        client.authenticate();
        assertNull(requests.get(requests.size() - 1).getAttribute(18), "reply attribute sent back to the server");
        client.close();
    }

    @Test
    void papRejected() {
        RadiusClient client = client(new Events(), serverSocket.getLocalPort(), 1, "wrong", SECRET);
        CertificateException e = assertThrows(CertificateException.class, client::authenticate);
        assertEquals(902, e.getCode());
        assertEquals("Server rejected request.", e.getMessage());
    }

    @Test
    void msChapV2AcceptedAndRejectedWithTheErrorDecoded() {
        client(new Events(), serverSocket.getLocalPort(), 0, PASSWORD, SECRET).authenticate();

        RadiusClient client = client(new Events(), serverSocket.getLocalPort(), 0, "wrong", SECRET);
        CertificateException e = assertThrows(CertificateException.class, client::authenticate);
        assertEquals(902, e.getCode());
        assertEquals("Server rejected request: Authentication Failure (691).", e.getMessage());
    }

    @Test
    void wrongSharedSecretIsReported() {
        Events events = new Events();
        RadiusClient client = client(events, serverSocket.getLocalPort(), 0, PASSWORD, "not the secret");
        CertificateException e = assertThrows(CertificateException.class, client::authenticate);
        assertEquals(901, e.getCode());
        assertEquals(List.of("901 Invalid response."), events.errors);
    }

    @Test
    void silentServerTimesOut() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            RadiusClient client = client(new Events(), silent.getLocalPort(), 1, PASSWORD, SECRET);
            client.setTimeout(1);
            CertificateException e = assertThrows(CertificateException.class, client::authenticate);
            assertEquals(301, e.getCode());
        }
    }

    /** PAP and MS-CHAPv2 against freeradius, with a user alice in its files module. */
    @Test
    void freeradiusAcceptsAndRejects() throws Exception {
        File conf = new File("/etc/freeradius/3.0");
        Assumptions.assumeTrue(new File("/usr/sbin/freeradius").canExecute() && conf.canRead(),
                "freeradius is not installed");
        int port;
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        // freeradius drops to its own user, which must reach the copy
        Path dir = Files.createTempDirectory("radius",
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwxr-xr-x")));
        Process radiusd = null;
        try {
            Path raddb = dir.resolve("raddb");
            assertEquals(0, new ProcessBuilder("cp", "-a", conf.getPath(), raddb.toString()).start().waitFor());
            Files.deleteIfExists(raddb.resolve("mods-enabled/eap"));
            for (File f : raddb.resolve("sites-enabled").toFile().listFiles()) {
                Files.delete(f.toPath());
            }
            Files.writeString(raddb.resolve("sites-enabled/test"), "server test {\n"
                    + "listen {\ntype = auth\nipaddr = 127.0.0.1\nport = " + port + "\n}\n"
                    + "authorize {\nfiles\nmschap\npap\n}\n"
                    + "authenticate {\nAuth-Type PAP {\npap\n}\nAuth-Type MS-CHAP {\nmschap\n}\n}\n}\n");
            Path users = raddb.resolve("mods-config/files/authorize");
            Files.writeString(users, USER + " Cleartext-Password := \"" + PASSWORD + "\"\n" + Files.readString(users));
            Path main = raddb.resolve("radiusd.conf");
            Files.writeString(main, Files.readString(main).replace("reject_delay = 1", "reject_delay = 0"));
            radiusd = new ProcessBuilder("/usr/sbin/freeradius", "-f", "-l", "stdout", "-d", raddb.toString())
                    .redirectErrorStream(true).start();
            BufferedReader log = new BufferedReader(new InputStreamReader(radiusd.getInputStream()));
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = log.readLine()) != null && !line.contains("Ready to process requests")) {
                output.append(line).append('\n');
            }
            assertTrue(line != null, "freeradius did not start:\n" + output);

            client(new Events(), port, 1, PASSWORD, SECRET).authenticate();
            client(new Events(), port, 0, PASSWORD, SECRET).authenticate();
            RadiusClient client = client(new Events(), port, 0, "wrong", SECRET);
            CertificateException e = assertThrows(CertificateException.class, client::authenticate);
            assertEquals("Server rejected request: Authentication Failure (691).", e.getMessage());
        } finally {
            if (radiusd != null) {
                radiusd.destroy();
                radiusd.waitFor();
            }
            new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
        }
    }
}
