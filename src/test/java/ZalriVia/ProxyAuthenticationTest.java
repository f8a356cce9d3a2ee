/*
 * Runs the client's CONNECT tunnel through in-process proxies on the loopback address and checks
 * that the echoed text comes back. Each proxy answers the first request with a 407 challenge. It
 * then checks the credentials in the second request by recomputing the expected value from its own
 * password, and records the verdict in accepted. On success it opens a connection to the requested
 * target and relays bytes both ways. The echo server and every proxy are created by port, which
 * keeps each ServerSocket in servers so the after-each hook can close them.
 */
package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * HTTP CONNECT tunnels through an in-test proxy that demands Digest (firewall type 8) or NTLM (type 4)
 * and checks the answer against the password it knows, to an in-process echo server.
 */
class ProxyAuthenticationTest {

    private static final String PASSWORD = "Secret#1";

    /**
     * Every listening socket opened by port; closing them after each test makes accept fail, which
     * ends the acceptor threads.
     */
    private final List<ServerSocket> servers = new ArrayList<>();

    private int echoPort;

    /** What the proxy decided for the last answer it checked: null before, then true or false. */
    private volatile Boolean accepted;

    @BeforeEach
    void startEcho() throws IOException {
        // Echo session: copies whatever the socket receives straight back to it until its input
        // ends.
        echoPort = port(s -> s.getInputStream().transferTo(s.getOutputStream()));
    }

    @AfterEach
    void stop() throws IOException {
        for (ServerSocket s : servers) {
            s.close();
        }
    }

    @Test
    void digestTunnel() throws Exception {
        // Type 8 selects the Digest proxy here; that proxy accepts only the user alice.
        Connection conn = tunnel(8, digestProxy(), "alice", PASSWORD);
        conn.sendLine("hello digest");
        assertTrue(conn.receive().startsWith("hello digest"));
        assertEquals(Boolean.TRUE, accepted);
        conn.disconnect();

        // A challenge with an empty body and Content-Length 0 must still be read correctly before
        // the client answers.
        Connection afterEmptyBody = tunnel(8, digestProxy(""), "alice", PASSWORD);
        afterEmptyBody.sendLine("hello empty");
        assertTrue(afterEmptyBody.receive().startsWith("hello empty"));
        afterEmptyBody.disconnect();
    }

    @Test
    void ntlmTunnel() throws Exception {
        // User given as domain and name joined by a backslash; the proxy reads them from separate
        // Type 3 fields and wants TESTDOM and bob.
        Connection conn = tunnel(4, ntlmProxy(), "TESTDOM\\bob", PASSWORD);
        conn.sendLine("hello ntlm");
        assertTrue(conn.receive().startsWith("hello ntlm"));
        assertEquals(Boolean.TRUE, accepted);
        conn.disconnect();
    }

    @Test
    void wrongPasswordRefused() throws Exception {
        int proxyPort = digestProxy();
        // With the wrong password the proxy sends a second 407 and closes, and connect is expected
        // to throw DerException.
        assertThrows(DerException.class, () -> tunnel(8, proxyPort, "alice", "wrong"));
        assertEquals(Boolean.FALSE, accepted);
    }

    private Connection tunnel(int type, int proxyPort, String user, String password) {
        // Firewall settings: the proxy type, its address and the credentials used to answer its
        // challenge.
        ConnectionOptions fw = new ConnectionOptions();
        fw.setType(type);
        fw.setHost("127.0.0.1");
        fw.setPort(proxyPort);
        fw.setUser(user);
        fw.setPassword(password);
        Connection conn = new Connection(null, null);
        conn.setFirewall(fw);
        conn.setUseNtlmV2(true);
        conn.setTimeout(10);
        conn.connect("127.0.0.1", echoPort);
        return conn;
    }

    private int digestProxy() throws IOException {
        return digestProxy("Proxy authentication required");
    }

    /** A proxy demanding Digest SHA-256 with qop=auth, the body given with the challenge. */
    private int digestProxy(String body) throws IOException {
        // A fresh random nonce for each proxy, captured by the session and reused when checking
        // the response.
        String nonce = HexFormat.of().formatHex(random(16));
        return port(s -> {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // The first CONNECT carries no credentials and is only read past; every first request
            // gets the challenge.
            readHeaders(in);
            out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: Digest realm=\"proxy\", nonce=\""
                + nonce + "\", qop=\"auth\", algorithm=SHA-256\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            Map<String, String> h = readHeaders(in);
            Map<String, String> p = new LinkedHashMap<>();
            // Parses the name=value pairs of the header, quoted or bare, and strips the quotes;
            // for example username="alice", nc=00000001 give alice and 00000001.
            Matcher m = Pattern.compile("(\\w+)=(\"[^\"]*\"|[^,\\s]+)").matcher(h.getOrDefault("proxy-authorization", ""));
            while (m.find()) {
                p.put(m.group(1), m.group(2).replace("\"", ""));
            }
            // Digest with qop auth: HA1 over user, realm and password, HA2 over method and uri,
            // and the response over HA1, nonce, nc, cnonce, qop and HA2, each a hex SHA-256.
            String ha1 = sha256(p.get("username") + ":proxy:" + PASSWORD);
            String ha2 = sha256("CONNECT:" + p.get("uri"));
            String want = sha256(ha1 + ":" + nonce + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
            // h.get("") is the CONNECT request line, whose host:port tells finish where to relay.
            finish(s, in, h.get(""), want.equals(p.get("response")) && "alice".equals(p.get("username")));
        });
    }

    /** A proxy demanding NTLM, checking the NTLMv2 response of the Type 3 message. */
    private int ntlmProxy() throws IOException {
        // A random server challenge that the NTLMv2 proof must cover.
        byte[] challenge = random(8);
        return port(s -> {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] type1 = ntlmToken(readHeaders(in));
            // Offset 8 holds the message type, which must be 1 for the first client token.
            assertEquals(1, le(type1).getInt(8));
            // Type 2: target name "TESTDOM", flags UNICODE | NTLM | TARGET_INFO, the challenge, then
            // the AV pairs MsvAvNbDomainName "TESTDOM" and MsvAvEOL.
            byte[] name = "TESTDOM".getBytes(StandardCharsets.UTF_16LE);
            // A 48-byte fixed part, the UTF-16LE name as the target name, then the pair list: a
            // four-byte pair header, the name again and a four-byte end pair. For TESTDOM, 14
            // bytes, this comes to 48 + 14 + 4 + 14 + 4 = 84 bytes.
            ByteBuffer t2 = le(ByteBuffer.allocate(48 + name.length + 4 + name.length + 4).array());
            // Each field pointer is length, max length, offset: the target name sits at 48, and
            // the target info of name.length + 8 bytes sits at 48 + name.length, after eight zero
            // bytes.
            t2.put("NTLMSSP\0".getBytes()).putInt(2).putShort((short) name.length).putShort((short) name.length).putInt(48)
                .putInt(0x00800201).put(challenge).putLong(0).putShort((short) (name.length + 8))
                .putShort((short) (name.length + 8)).putInt(48 + name.length).put(name)
                .putShort((short) 2).putShort((short) name.length).put(name).putInt(0);
            out.write(("HTTP/1.0 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
                + Base64.getEncoder().encodeToString(t2.array()) + "\r\nContent-Length: 0\r\n\r\n").getBytes());
            // Flushed so the challenge reaches the client before this thread blocks reading its
            // Type 3 answer.
            out.flush();
            Map<String, String> h = readHeaders(in);
            byte[] type3 = ntlmToken(h);
            // Security-buffer fields of the Type 3 message: user at 36, domain at 28, NT response
            // at 20.
            String user = new String(field(type3, 36), StandardCharsets.UTF_16LE);
            String domain = new String(field(type3, 28), StandardCharsets.UTF_16LE);
            byte[] nt = field(type3, 20);
            // NTOWFv2 = HMAC-MD5(MD4(password), UPPER(user) + domain); NTProofStr = HMAC-MD5(NTOWFv2, challenge + blob).
            MD4Digest md4 = new MD4Digest();
            byte[] pw = PASSWORD.getBytes(StandardCharsets.UTF_16LE);
            byte[] ntowf = new byte[16];
            md4.update(pw, 0, pw.length);
            md4.doFinal(ntowf, 0);
            byte[] key = hmacMd5(ntowf, (user.toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
            // The NT response is a 16-byte proof followed by the client blob; the proof is
            // recomputed over the server challenge and that blob.
            byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            msg.write(challenge);
            msg.write(blob);
            // nt.length > 16 rejects a response that has no blob after the proof.
            boolean ok = nt.length > 16 && Arrays.equals(hmacMd5(key, msg.toByteArray()), Arrays.copyOf(nt, 16))
                && user.equals("bob") && domain.equals("TESTDOM");
            finish(s, in, h.get(""), ok);
        });
    }

    /** Answers 200 and relays to the CONNECT target when ok, otherwise 407 and closes. */
    private void finish(Socket s, InputStream in, String requestLine, boolean ok) throws Exception {
        // Set before replying, so the test thread sees the verdict once connect returns or throws;
        // volatile makes the write visible across threads.
        accepted = ok;
        OutputStream out = s.getOutputStream();
        if (!ok) {
            out.write("HTTP/1.0 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".getBytes());
            s.close();
            return;
        }
        String[] target = requestLine.split(" ")[1].split(":");
        Socket up = new Socket(target[0], Integer.parseInt(target[1]));
        // The 200 goes out only after the upstream socket has opened, and is flushed so the client
        // can start using the tunnel.
        out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
        out.flush();
        // Upstream-to-client copying runs on its own daemon thread, while this thread copies
        // client-to-upstream until the client closes.
        Thread pump = new Thread(() -> {
            try {
                up.getInputStream().transferTo(out);
            } catch (IOException ignored) {
                // the tunnel closed
            }
        });
        pump.setDaemon(true);
        pump.start();
        in.transferTo(up.getOutputStream());
        // Closing upstream once the client side ends also ends the pump thread's copy.
        up.close();
    }

    /** Reads a header block: the request or status line under "", names in lower case. */
    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> h = new LinkedHashMap<>();
        // Stops at the first empty line, which ends the header block; the first line is stored
        // under the empty key, and later lines only when a colon follows position 0.
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (h.isEmpty()) {
                h.put("", line);
            } else if (colon > 0) {
                h.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
        }
        return h;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Reads one byte at a time up to LF and drops CR, so the stream stays positioned right
        // after the line; end of stream before LF throws.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] ntlmToken(Map<String, String> headers) {
        String value = headers.getOrDefault("proxy-authorization", "");
        assertTrue(value.startsWith("NTLM "), value);
        // Drops the "NTLM " prefix and decodes the base64; the token must begin with the NTLMSSP
        // signature.
        byte[] token = Base64.getDecoder().decode(value.substring(5).trim());
        assertEquals("NTLMSSP\0", new String(token, 0, 8, StandardCharsets.ISO_8859_1));
        return token;
    }

    /**
     * Reads a security buffer: the length as an unsigned short at at, and the data offset as an
     * int at at + 4. For example, length 6 and offset 88 give msg[88, 94).
     */
    private static byte[] field(byte[] msg, int at) {
        ByteBuffer b = le(msg);
        int off = b.getInt(at + 4);
        return Arrays.copyOfRange(msg, off, off + (b.getShort(at) & 0xFFFF));
    }

    /**
     * The NTLM messages here are little-endian.
     */
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static String sha256(String s) throws Exception {
        // Lowercase hex, as the Digest values are compared; text is hashed as ISO-8859-1 bytes.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    private interface Session {
        void run(Socket s) throws Exception;
    }

    /** Listens on the loopback address, runs each accepted socket's session on a daemon thread, returns the port. */
    private int port(Session session) throws IOException {
        // Port 0 and a backlog of 10 on loopback; the port actually chosen is returned at the end.
        ServerSocket server = new ServerSocket(0, 10, java.net.InetAddress.getLoopbackAddress());
        servers.add(server);
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> {
                        // try (s) closes the session socket however the session ends; exceptions
                        // are dropped because the tests judge the outcome through the client and
                        // accepted.
                        try (s) {
                            session.run(s);
                        } catch (Exception ignored) {
                            // the peer went away
                        }
                    });
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // accept throws once stop closes the server socket, which ends this acceptor
                    // thread.
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }
}
