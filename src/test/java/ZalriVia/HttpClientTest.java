/*
 * Drives ObjectPair and MultipartFormPost over HTTP against the JDK's HttpServer, which start
 * creates on a free port for each test and stop shuts down. Each test registers its own handlers.
 * The sign-in handlers recompute Basic, Digest and NTLMv2 answers from PASSWORD and reply 401 with
 * a challenge otherwise, so a passing sign-in shows the client built a correct answer. All
 * responses go through reply, which picks a sized, chunked or empty body. Tests that need
 * tinyproxy or openssl first check for the tool and are skipped without it; the helpers at the end
 * hash, read NTLM fields, search bytes and wait for a port.
 */
package ZalriVia;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The HTTP engine through its first-commit components (ObjectPair/DualFormatParser,
 * MultipartFormPost) against the JDK's HTTP server on 127.0.0.1, which checks Basic, Digest and
 * NTLMv2 sign-ins against the password it knows; tinyproxy is the HTTP proxy.
 */
class HttpClientTest {

    /**
     * The one password every sign-in handler accepts; the tests send "wrong" to get a refusal.
     */
    private static final String PASSWORD = "Secret#1";

    /**
     * Hex of 16 random bytes, fixed for the class, so the handler checks a client's answer against
     * the same nonce it put in its challenge.
     */
    private static final String NONCE = HexFormat.of().formatHex(random(16));

    /**
     * The 8-byte server challenge sent in each NTLM Type 2 message and used again to compute the
     * expected NTLMv2 proof; new for each test instance.
     */
    private final byte[] challenge = random(8);

    /** Requests the Digest handler has seen. */
    private final AtomicInteger hits = new AtomicInteger();

    /**
     * A fresh directory for each test, holding the upload files, the proxy config and log, and the
     * TLS key files.
     */
    @TempDir
    Path dir;

    private HttpServer server;

    private String base;

    @BeforeEach
    void start() throws IOException {
        // Port 0 picks a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stop() {
        // A delay of 0 stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Answers; an empty body goes without one, a body of a JSON type chunked, others sized. */
    static void reply(HttpExchange x, int status, String type, String body, String... headers) throws IOException {
        // Measured in UTF-8 bytes, so a non-ASCII body is given its true length.
        byte[] b = body.getBytes(UTF_8);
        if (type != null) {
            x.getResponseHeaders().add("Content-Type", type);
        }
        // The extra headers come as name, value pairs, so the array length must be even.
        for (int i = 0; i < headers.length; i += 2) {
            x.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // For the JDK server, -1 means no body, 0 means chunked and a positive length sets
        // Content-Length; so an empty 302 gets -1, a JSON reply 0, and <ok user="alice"/> gets 18.
        x.sendResponseHeaders(status, b.length == 0 ? -1 : type != null && type.contains("json") ? 0 : b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    @Test
    void restClientSendsDocumentsAndReadsTheXmlOrJsonAnswerByPath() throws Exception {
        // GET returns XML and sets a cookie; any other method echoes as JSON the method, the
        // Cookie and Transfer-Encoding headers and the raw body, which must be JSON for the echo
        // to stay valid.
        server.createContext("/doc", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), UTF_8);
            if (x.getRequestMethod().equals("GET")) {
                reply(x, 200, "application/xml", "<root><item id=\"1\">one</item><item id=\"2\">two</item></root>",
                    "Set-Cookie", "session=abc; Path=/");
            } else {
                reply(x, 200, "application/json", "{\"method\":\"" + x.getRequestMethod() + "\",\"cookie\":\""
                    + x.getRequestHeaders().getFirst("Cookie") + "\",\"encoding\":\""
                    + x.getRequestHeaders().getFirst("Transfer-Encoding") + "\",\"received\":" + body + "}");
            }
        });
        // The Location is relative, so the client has to resolve it against the request URL.
        server.createContext("/old", x -> reply(x, 302, null, "", "Location", "/doc"));
        server.createContext("/missing", x -> reply(x, 404, "text/xml", "<error><message>no such doc</message></error>"));

        ObjectPair rest = new ObjectPair(null, null);
        // With policy 1 the get follows the 302 from /old to /doc, as the XML checks below show.
        rest.setRedirectPolicy(1);
        rest.get(base + "/old");
        // The path picks the second item element, whose text is "two" and whose id is "2".
        rest.selectPath("/root/item[2]");
        assertEquals("two", rest.getText());
        assertEquals("2", rest.getAttribute("id"));

        rest.setContentType("application/json");
        rest.setPostData("{\"a\":5}".getBytes(UTF_8));
        rest.post(base + "/doc");
        // JSON answers are read under a /json root; a number comes back as it stands and a string
        // keeps its quotes, as the cookie check shows.
        rest.selectPath("/json/received/a");
        assertEquals("5", rest.getText());
        rest.selectPath("/json/cookie");
        // The cookie set by the earlier GET was sent back with this POST.
        assertEquals("\"session=abc\"", rest.getText());

        // In mode 1 the PUT body goes out chunked, as the echoed Transfer-Encoding shows; the post
        // data set earlier is sent again.
        rest.setMode(1);
        rest.put(base + "/doc");
        rest.selectPath("/json/method");
        assertEquals("\"PUT\"", rest.getText());
        rest.selectPath("/json/encoding");
        assertEquals("\"chunked\"", rest.getText());
        rest.selectPath("/json/received/a");
        assertEquals("5", rest.getText());

        rest.setUrl(base + "/doc");
        // Action 7 sends the MERGE method to the URL set just above, as the echoed method
        // confirms.
        rest.doAction(7);
        assertTrue(new String(rest.getResponseBody(), UTF_8).startsWith("{\"method\":\"MERGE\""));

        // A 404 throws EncodingException with the status code and status line, but the body is
        // still parsed, so selectPath can read the error afterwards.
        EncodingException e = assertThrows(EncodingException.class, () -> rest.get(base + "/missing"));
        assertEquals(404, e.getCode());
        assertEquals("404 Not Found", e.getMessage());
        rest.selectPath("/error/message");
        assertEquals("no such doc", rest.getText());
    }

    /**
     * The handler splits the multipart body itself, so the fields and both files are compared byte
     * for byte with what was sent.
     */
    @Test
    void multipartFormPostDeliversFieldsAndFilesIntact() throws Exception {
        Map<String, byte[]> received = new ConcurrentHashMap<>();
        server.createContext("/upload", x -> {
            String type = x.getRequestHeaders().getFirst("Content-Type");
            // The boundary follows "boundary=", 9 characters, in the Content-Type header, with any
            // quotes removed.
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            byte[] body = x.getRequestBody().readAllBytes();
            byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
            // The first part begins after "--", the boundary and a CRLF, which are the boundary
            // plus 4 bytes; each part ends at a CRLF, "--" and the boundary.
            for (int at = indexOf(body, ("--" + boundary + "\r\n").getBytes(ISO_8859_1), 0) + boundary.length() + 4;;) {
                int end = indexOf(body, delimiter, at);
                // The blank line after a part's headers separates them from its content.
                int split = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), at);
                String head = new String(body, at, split - at, UTF_8);
                byte[] content = Arrays.copyOfRange(body, split + 4, end);
                if (head.contains("Content-Transfer-Encoding: base64")) {
                    // The MIME decoder also accepts line breaks inside the Base64 text.
                    content = Base64.getMimeDecoder().decode(content);
                }
                Matcher name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(head);
                assertTrue(name.find(), head);
                // Fields are keyed by name, files by name:filename, for example data:data.bin.
                received.put(name.group(1) + (name.group(3) != null ? ":" + name.group(3) : ""), content);
                // A "-" right after a delimiter means "--", which closes the body; otherwise a
                // CRLF follows and the next part starts 2 bytes later.
                if (body[end + delimiter.length] == '-') {
                    break;
                }
                at = end + delimiter.length + 2;
            }
            reply(x, 200, "text/plain", "stored " + received.size());
        });
        // 76,800 bytes that run through all 256 byte values 300 times, so any change to a byte
        // shows in the comparison.
        byte[] binary = new byte[300 * 256];
        for (int i = 0; i < binary.length; i++) {
            binary[i] = (byte) i;
        }
        Path data = Files.write(dir.resolve("data.bin"), binary);
        // Holds non-ASCII letters, a CRLF and a line starting with "--", all of which must come
        // through as content and not be taken for a boundary.
        String notes = "Grüße\r\n--not a boundary\r\n";
        Path text = Files.writeString(dir.resolve("notes.txt"), notes);

        MultipartFormPost form = new MultipartFormPost(null, null);
        // The field value has an ampersand and non-ASCII letters; the next field is empty.
        form.addFormVar("title", "Quarterly report & ünïcode");
        form.addFormVar("empty", "");
        form.addFileVar("data", data.toString());
        form.addFileVar("notes", text.toString());
        // Marks one file part for Base64; the handler decodes any part that declares it, so both
        // files must still arrive unchanged.
        form.config("FileVarContentTransferEncoding[1]=base64");
        form.sendTo(base + "/upload");

        // Two fields and two files.
        assertEquals(4, received.size());
        assertEquals("Quarterly report & ünïcode", new String(received.get("title"), UTF_8));
        assertEquals("", new String(received.get("empty"), UTF_8));
        assertArrayEquals(binary, received.get("data:data.bin"));
        assertEquals(notes, new String(received.get("notes:notes.txt"), UTF_8));
        assertEquals("stored 4", new String(form.getResponseBody(), UTF_8));
    }

    @Test
    void basicDigestAndNtlmSignInsAreCheckedByTheServerAndABadPasswordIsRefused() throws Exception {
        // Only the exact Basic header for alice and PASSWORD is accepted; any other header, or
        // none, gets a 401 challenge.
        server.createContext("/basic", x -> {
            String want = "Basic " + Base64.getEncoder().encodeToString(("alice:" + PASSWORD).getBytes(UTF_8));
            if (want.equals(x.getRequestHeaders().getFirst("Authorization"))) {
                reply(x, 200, "text/xml", "<ok user=\"alice\"/>");
            } else {
                reply(x, 401, null, "", "WWW-Authenticate", "Basic realm=\"t\"");
            }
        });
        server.createContext("/digest", this::digest);
        server.createContext("/ntlm", this::ntlm);

        // Each sign-in returns the user name the handler wrote into its XML answer, which shows
        // the handler accepted the credentials.
        assertEquals("alice", signIn("BASIC", "alice", PASSWORD, base + "/basic"));
        assertEquals("alice", signIn("DIGEST", "alice", PASSWORD, base + "/digest"));
        // The domain before the backslash goes into the NTLM Type 3 message, and the handler
        // answers with just the user part.
        assertEquals("bob", signIn("NTLM", "TESTDOM\\bob", PASSWORD, base + "/ntlm"));
        ObjectPair verbatim = new ObjectPair(null, null);
        // PROPRIETARY sends the configured Authorization value as it stands, so the Basic handler
        // accepts it on the first request.
        verbatim.config("AuthScheme=PROPRIETARY");
        verbatim.config("Authorization=Basic " + Base64.getEncoder().encodeToString(("alice:" + PASSWORD).getBytes(UTF_8)));
        verbatim.get(base + "/basic");
        assertEquals(200, verbatim.getStatusCode());
        // With the wrong password every handler answers 401, which the client reports as an
        // EncodingException with that code.
        for (String scheme : new String[] {"BASIC", "DIGEST", "NTLM"}) {
            EncodingException refused = assertThrows(EncodingException.class,
                () -> signIn(scheme, "alice", "wrong", base + "/" + scheme.toLowerCase()));
            assertEquals(401, refused.getCode());
        }
    }

    @Test
    void signInGoesThroughAnHttpProxyThatWantsItsOwnPassword() throws Exception {
        // Skipped, not failed, when no tinyproxy is at this path.
        assumeTrue(Files.isExecutable(Path.of("/usr/bin/tinyproxy")), "tinyproxy is not installed");
        server.createContext("/digest", this::digest);
        int port = ConnectionTest.freePort();
        Path conf = dir.resolve("tinyproxy.conf");
        Files.writeString(conf, "Port " + port + "\nListen 127.0.0.1\nTimeout 30\nAllow 127.0.0.1\n"
            + "BasicAuth proxyuser Proxy-Pass1\nMaxClients 10\n");
        // Its output goes to a log file in the test directory, and the Process handle lets the
        // finally block stop it.
        Process tinyproxy = new ProcessBuilder("/usr/bin/tinyproxy", "-d", "-c", conf.toString()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("tinyproxy.log").toFile()).start();
        try {
            // Waits until the proxy accepts connections, for up to 10 seconds.
            waitForPort(port, tinyproxy);
            ObjectPair rest = new ObjectPair(null, null);
            // The proxy gets Basic credentials and the origin server Digest ones, so one request
            // has to answer both challenges.
            for (String setting : new String[] {"ProxyServer=127.0.0.1", "ProxyPort=" + port, "ProxyUser=proxyuser",
                "ProxyPassword=Proxy-Pass1", "ProxyAuthScheme=BASIC", "AuthScheme=DIGEST", "User=alice", "Password=" + PASSWORD}) {
                rest.config(setting);
            }
            rest.get(base + "/digest");
            rest.selectPath("/ok");
            assertEquals("alice", rest.getAttribute("user"));
            // tinyproxy refuses a plain request with 401 and its own challenge, others with 407.
            int reached = hits.get();
            rest.config("ProxyPassword=wrong");
            int code = assertThrows(EncodingException.class, () -> rest.get(base + "/digest")).getCode();
            assertTrue(code == 401 || code == 407, "status " + code);
            // The Digest handler's count is unchanged, so the request with the wrong proxy
            // password never reached the origin server.
            assertEquals(reached, hits.get());
        } finally {
            ConnectionTest.stop(tinyproxy);
        }
    }

    @Test
    void httpsAcceptsTheServerCertificateThatSslCertNames() throws Exception {
        // Skipped, not failed, when openssl cannot be run.
        assumeTrue(Fixtures.available("openssl", "version"), "openssl is not installed");
        // A self-signed P-256 certificate and an unencrypted key (-nodes), valid for two days,
        // written into the test directory.
        Fixtures.run(dir.toFile(), "openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1",
            "-keyout", "key.pem", "-out", "cert.pem", "-days", "2", "-nodes", "-subj", "/CN=localhost");
        String pem = Files.readString(dir.resolve("cert.pem"));
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes(UTF_8)));
        // Strips the PEM armour lines and all whitespace, leaving the Base64 of the PKCS#8 key
        // that openssl writes here.
        String key = Files.readString(dir.resolve("key.pem")).replaceAll("-----[A-Z ]+-----|\\s", "");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty in-memory keystore.
        ks.load(null, null);
        ks.setKeyEntry("server", KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key))),
            "secret".toCharArray(), new Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, since the server asks for no client certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", x -> reply(x, 200, "text/xml", "<ok user=\"tls\"/>"));
        https.start();
        try {
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/";
            ObjectPair rest = new ObjectPair(null, null);
            // Without SSLCert the self-signed certificate is refused with ERROR_REJECTED.
            assertEquals(SslProvider.ERROR_REJECTED, assertThrows(DerException.class, () -> rest.get(url)).getCode());
            // SSLCert takes the PEM text itself, after which the server presenting that
            // certificate is accepted.
            rest.config("SSLCert=" + pem);
            rest.get(url);
            rest.selectPath("/ok");
            assertEquals("tls", rest.getAttribute("user"));
        } finally {
            https.stop(0);
        }
    }

    @Test
    void aServerThatNeverAnswersTimesOut() throws Exception {
        // The socket listens but never accepts or answers, so the connection completes through the
        // backlog and the client then waits for a reply that never comes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ObjectPair rest = new ObjectPair(null, null);
            // The timing check below shows that this timeout of 1 lasts about a second.
            rest.setTimeout(1);
            long start = System.currentTimeMillis();
            DerException e = assertThrows(DerException.class, () -> rest.get("http://127.0.0.1:" + silent.getLocalPort() + "/"));
            long took = System.currentTimeMillis() - start;
            // 301 is the code this timeout throws.
            assertEquals(301, e.getCode());
            // At least 900 ms shows the timeout was waited out; under 5000 ms shows it was applied
            // at all.
            assertTrue(took >= 900 && took < 5000, "took " + took + " ms");
        }
    }

    /**
     * Signs in with a fresh client and returns the user attribute of the ok element; a refusal
     * throws before the path is read.
     */
    private static String signIn(String scheme, String user, String password, String url) {
        ObjectPair rest = new ObjectPair(null, null);
        rest.config("AuthScheme=" + scheme);
        rest.config("User=" + user);
        rest.config("Password=" + password);
        rest.get(url);
        rest.selectPath("/ok");
        return rest.getAttribute("user");
    }

    /** Digest (RFC 7616, MD5, qop auth) checked against the password. */
    private void digest(HttpExchange x) throws IOException {
        // Counted before any check, so the proxy test sees every request that reached this
        // handler, whether accepted or not.
        hits.incrementAndGet();
        Map<String, String> p = new ConcurrentHashMap<>();
        // Splits the Authorization header into name=value pairs, quoted or bare; a missing header
        // becomes the text "null", which holds no response pair and so gets a 401.
        Matcher m = Pattern.compile("(\\w+)=(\"[^\"]*\"|[^,\\s]+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Authorization")));
        while (m.find()) {
            p.put(m.group(1), m.group(2).replace("\"", ""));
        }
        // The realm "t" must match the one in the challenge below.
        String ha1 = md5(p.get("username") + ":t:" + PASSWORD);
        String ha2 = md5(x.getRequestMethod() + ":" + p.get("uri"));
        // The expected response is the MD5 of HA1, nonce, nc, cnonce, "auth" and HA2; the uri
        // field must also equal the path actually requested.
        if (md5(ha1 + ":" + NONCE + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2).equals(p.get("response"))
            && x.getRequestURI().toString().equals(p.get("uri"))) {
            reply(x, 200, "text/xml", "<ok user=\"" + p.get("username") + "\"/>");
        } else {
            // The same challenge answers both a first request without credentials and a wrong
            // password.
            reply(x, 401, null, "", "WWW-Authenticate", "Digest realm=\"t\", nonce=\"" + NONCE + "\", qop=\"auth\", algorithm=MD5");
        }
    }

    /** NTLM: Type 1 gets a Type 2 challenge; the Type 3 message's NTLMv2 response is checked against the password. */
    private void ntlm(HttpExchange x) throws IOException {
        String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
        // Without an NTLM header the token is 12 zero bytes, so the type read at offset 8 is 0 and
        // the last line sends a bare NTLM challenge.
        byte[] token = auth.startsWith("NTLM ") ? Base64.getDecoder().decode(auth.substring(5)) : new byte[12];
        // The message type is a little-endian int that follows the 8-byte signature.
        int type = le(token).getInt(8);
        if (type == 1) {
            // The target name, sent both as its own field and inside the target info.
            byte[] name = "TESTDOM".getBytes(UTF_16LE);
            // 48 header bytes, the target name, then the target info: a 4-byte pair header, the
            // name again and a 4-byte terminator; with the 14-byte UTF-16LE "TESTDOM" that is 84
            // bytes.
            ByteBuffer t2 = le(ByteBuffer.allocate(48 + name.length + 4 + name.length + 4).array());
            // The target name buffer points at offset 48; the target info buffer is the name
            // length plus 8 bytes long and starts right after the name.
            t2.put("NTLMSSP\0".getBytes(ISO_8859_1)).putInt(2).putShort((short) name.length).putShort((short) name.length).putInt(48)
                .putInt(0x00800201).put(challenge).putLong(0).putShort((short) (name.length + 8))
                .putShort((short) (name.length + 8)).putInt(48 + name.length).put(name)
                .putShort((short) 2).putShort((short) name.length).put(name).putInt(0);
            reply(x, 401, null, "", "WWW-Authenticate", "NTLM " + Base64.getEncoder().encodeToString(t2.array()));
            return;
        }
        if (type == 3) {
            // Type 3 security buffers: the NT response at 20, the domain at 28 and the user at 36.
            String user = new String(field(token, 36), UTF_16LE);
            String domain = new String(field(token, 28), UTF_16LE);
            byte[] nt = field(token, 20);
            MD4Digest md4 = new MD4Digest();
            byte[] pw = PASSWORD.getBytes(UTF_16LE);
            // The NT hash is the MD4 of the password in UTF-16LE.
            byte[] ntowf = new byte[16];
            md4.update(pw, 0, pw.length);
            md4.doFinal(ntowf, 0);
            // The NTLMv2 key is an HMAC-MD5, keyed by the NT hash, over the upper-cased user
            // followed by the domain as sent.
            byte[] key = hmacMd5(ntowf, (user.toUpperCase() + domain).getBytes(UTF_16LE));
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            msg.write(challenge);
            // The proof covers the server challenge and everything in the NT response after its
            // first 16 bytes.
            msg.write(nt, 16, nt.length - 16);
            // The first 16 bytes of the NT response must equal the recomputed proof; a response of
            // only 16 bytes is refused.
            if (nt.length > 16 && Arrays.equals(hmacMd5(key, msg.toByteArray()), Arrays.copyOf(nt, 16))) {
                reply(x, 200, "text/xml", "<ok user=\"" + user + "\"/>");
                return;
            }
        }
        // Any other message, or a proof that does not match, gets a bare NTLM challenge.
        reply(x, 401, null, "", "WWW-Authenticate", "NTLM");
    }

    private static final java.nio.charset.Charset UTF_16LE = java.nio.charset.StandardCharsets.UTF_16LE;

    /**
     * A security buffer holds a 16-bit length at the given offset and a 32-bit data offset 4 bytes
     * further; & 0xFFFF reads the length as unsigned.
     */
    private static byte[] field(byte[] msg, int at) {
        ByteBuffer b = le(msg);
        int off = b.getInt(at + 4);
        return Arrays.copyOfRange(msg, off, off + (b.getShort(at) & 0xFFFF));
    }

    /**
     * NTLM fields are little-endian.
     */
    private static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hashes the ISO-8859-1 bytes and returns lowercase hex, the form the Digest response field is
     * compared in.
     */
    private static String md5(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(ISO_8859_1)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * Returns the first index at or after from where what occurs in data, or -1; the multipart
     * parser expects the bytes it looks for to be present.
     */
    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void waitForPort(int port, Process p) throws Exception {
        // Tries to connect every 50 ms for up to 10 seconds, and stops early if tinyproxy has
        // exited.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && p.isAlive(); Thread.sleep(50)) {
            // A successful connect means the proxy is listening; try-with-resources closes the
            // socket at once.
            try (java.net.Socket s = new java.net.Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // not listening yet
            }
        }
        // Reached when the time runs out or the process exits first.
        throw new IllegalStateException("tinyproxy did not start");
    }
}
