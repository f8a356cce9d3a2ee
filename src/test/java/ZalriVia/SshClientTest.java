package ZalriVia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.OptionalFeature;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.keyprovider.KeyPairProvider;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.session.SessionListener;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.server.ServerBuilder;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.session.ServerSession;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SSH client against Apache MINA sshd on 127.0.0.1 (RSA host key, user "tester" with password
 * "secret" or the test's RSA key): host key checks, the three sign-in methods, rekeying, and the
 * errors of a wrong password and of no common algorithm; then against Debian's openssh-server, when
 * installed, with the key.
 */
class SshClientTest {

    private static SshServer sshd;

    private static KeyPair userKey;

    private static String hostFingerprint;

    /** Key exchanges the server has completed, over all sessions. */
    private static final AtomicInteger serverKeyExchanges = new AtomicInteger();

    @BeforeAll
    static void startServer() throws Exception {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair hostKey = rsa.generateKeyPair();
        userKey = rsa.generateKeyPair();
        hostFingerprint = KeyUtils.getFingerPrint(BuiltinDigests.md5, hostKey.getPublic()).substring("MD5:".length());
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        KeyPairGenerator dsa = KeyPairGenerator.getInstance("DSA");
        dsa.initialize(1024);
        sshd.setKeyPairProvider(KeyPairProvider.wrap(hostKey, dsa.generateKeyPair()));
        // Besides its defaults, the server offers the older algorithms the client implements.
        sshd.setCipherFactories(new ArrayList<>(supported(BuiltinCiphers.VALUES)));
        sshd.setMacFactories(new ArrayList<>(supported(BuiltinMacs.VALUES)));
        sshd.setSignatureFactories(new ArrayList<>(supported(BuiltinSignatures.VALUES)));
        sshd.setKeyExchangeFactories(NamedFactory.setUpTransformedFactories(false, BuiltinDHFactories.VALUES, ServerBuilder.DH2KEX));
        sshd.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> "tester".equals(user) && KeyUtils.compareKeys(key, userKey.getPublic()));
        sshd.addSessionListener(new SessionListener() {
            @Override
            public void sessionEvent(Session session, Event event) {
                if (event == Event.KeyEstablished) {
                    serverKeyExchanges.incrementAndGet();
                }
            }
        });
        sshd.start();
    }

    static <T extends OptionalFeature> List<T> supported(Collection<T> all) {
        return all.stream().filter(OptionalFeature::isSupported).toList();
    }

    @AfterAll
    static void stopServer() throws Exception {
        sshd.stop(true);
    }

    /** Answers the client's callbacks: the host key decision, keyboard-interactive prompts. */
    static class Answers implements CustomAuthListener {
        boolean acceptHostKey;
        String fingerprintSeen;
        String algorithmSeen;
        String answer = "";
        final List<String> prompts = new ArrayList<>();
        final List<String> log = new ArrayList<>();

        @Override
        public void onHostKey(byte[] hostKey, String fingerprint, String algorithm, boolean[] accept) {
            fingerprintSeen = fingerprint;
            algorithmSeen = algorithm;
            accept[0] |= acceptHostKey;
        }

        @Override
        public void onKeyboardInteractive(String name, String instruction, String prompt, String[] response, boolean echo) {
            prompts.add(prompt);
            response[0] = answer;
        }

        @Override
        public void onChallenge(String[] challenge) {
        }

        @Override
        public void onLog(String message) {
            log.add(message);
        }
    }

    static SshClient client(Answers answers, String password) {
        SshClient client = new SshClient(answers, null);
        client.setTimeout(20);
        client.setUserName("tester");
        client.setPassword(password);
        return client;
    }

    /** The user's key pair, as a PEM key blob. */
    static Certificate2 keyPairCertificate() {
        return keyPairCertificate(userKey);
    }

    static Certificate2 keyPairCertificate(KeyPair key) {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n";
        return new Certificate2(Certificate2.STORE_PEM_KEY_BLOB, pem.getBytes(StandardCharsets.US_ASCII), "", "*");
    }

    static void connect(SshClient client) {
        client.connectWithPort("127.0.0.1", sshd.getPort());
    }

    /** The server's view: a session signed in as tester. */
    static boolean serverSignedIn() {
        for (var s : sshd.getActiveSessions()) {
            if (s instanceof ServerSession && s.isAuthenticated() && "tester".equals(s.getUsername())) {
                return true;
            }
        }
        return false;
    }

    /** Waits (up to 10 s) until the condition holds on the server's threads. */
    static boolean serverReaches(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** Waits until the server has closed every session. */
    static void waitForServerSessions() throws InterruptedException {
        assertTrue(serverReaches(() -> sshd.getActiveSessions().isEmpty()));
    }

    static void disconnect(SshClient client) throws InterruptedException {
        client.disconnect();
        assertFalse(client.isConnected());
        waitForServerSessions();
    }

    @Test
    void acceptsTheHostKeyByFingerprintOrListenerAndRefusesItOtherwise() throws Exception {
        SshClient byFingerprint = client(new Answers(), "secret");
        byFingerprint.config("SSHAcceptServerHostKeyFingerPrint=00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff, "
                + hostFingerprint.toUpperCase());
        connect(byFingerprint);
        assertTrue(byFingerprint.isConnected());
        assertTrue(serverSignedIn());
        disconnect(byFingerprint);

        Answers accepting = new Answers();
        accepting.acceptHostKey = true;
        SshClient byListener = client(accepting, "secret");
        connect(byListener);
        assertTrue(byListener.isConnected());
        assertEquals(hostFingerprint, accepting.fingerprintSeen);
        assertEquals("ssh-rsa", accepting.algorithmSeen);
        disconnect(byListener);

        Answers declining = new Answers();
        SshClient refusing = client(declining, "secret");
        refusing.config("SSHAcceptServerHostKeyFingerPrint=00:11:22:33:44:55:66:77:88:99:aa:bb:cc:dd:ee:ff");
        CertificateException e = assertThrows(CertificateException.class, () -> connect(refusing));
        assertEquals("Server's host key has been rejected by user.", e.getMessage());
        assertEquals(hostFingerprint, declining.fingerprintSeen);
        assertFalse(refusing.isConnected());
        waitForServerSessions();
    }

    @Test
    void signsInByKeyboardInteractiveOrWithAnRsaKey() throws Exception {
        Answers interactive = new Answers();
        interactive.acceptHostKey = true;
        interactive.answer = "secret";
        SshClient byPrompt = client(interactive, "");
        connect(byPrompt);
        assertTrue(serverSignedIn());
        assertEquals(List.of("Password: "), interactive.prompts);
        disconnect(byPrompt);

        // With no password and no answer to prompts, only the key can sign in.
        Answers keyOnly = new Answers();
        keyOnly.acceptHostKey = true;
        SshClient byKey = client(keyOnly, "");
        byKey.setCertificate(keyPairCertificate());
        connect(byKey);
        assertTrue(serverSignedIn());
        disconnect(byKey);

        // A key the server refuses gives way to the password.
        Answers otherKey = new Answers();
        otherKey.acceptHostKey = true;
        SshClient byPassword = client(otherKey, "secret");
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        byPassword.setCertificate(keyPairCertificate(rsa.generateKeyPair()));
        connect(byPassword);
        assertTrue(serverSignedIn());
        assertTrue(otherKey.log.contains("Attempting password authentication."), otherKey.log.toString());
        disconnect(byPassword);
    }

    @Test
    void rekeysOnRequestAndDisconnects() throws Exception {
        Answers answers = new Answers();
        answers.acceptHostKey = true;
        SshClient client = client(answers, "secret");
        int before = serverKeyExchanges.get();
        connect(client);
        assertTrue(serverReaches(() -> serverKeyExchanges.get() == before + 1));
        String x = client.config("X");

        // The second rekey runs under the keys of the first, in both directions.
        client.config("SSHKeyRenegotiate");
        client.config("SSHKeyRenegotiate");
        assertTrue(serverReaches(() -> serverKeyExchanges.get() == before + 3));
        assertFalse(x.equals(client.config("X")));
        assertTrue(client.isConnected());

        disconnect(client);
    }

    @Test
    void negotiatesEachCipherModeKeyExchangeHostKeyTypeAndCompression() throws Exception {
        String[] settings = {"SSHEncryptionAlgorithms=aes128-cbc", "SSHEncryptionAlgorithms=arcfour256",
            "SSHMacAlgorithms=hmac-sha1-96", "SSHKeyExchangeAlgorithms=diffie-hellman-group14-sha1",
            "SSHPublicKeyAlgorithms=ssh-dss", "SSHCompressionAlgorithms=zlib"};
        for (String setting : settings) {
            Answers answers = new Answers();
            answers.acceptHostKey = true;
            SshClient client = client(answers, "secret");
            client.config(setting);
            connect(client);
            assertTrue(serverSignedIn(), setting);
            client.config("SSHKeyRenegotiate");
            disconnect(client);
        }
    }

    @Test
    void reportsAWrongPasswordAndAMissingCommonAlgorithm() throws Exception {
        Answers answers = new Answers();
        answers.acceptHostKey = true;
        SshClient wrong = client(answers, "not-the-password");
        CertificateException e = assertThrows(CertificateException.class, () -> connect(wrong));
        // The password fails, then keyboard-interactive (its prompt answered with ""): no method is left.
        assertTrue(answers.log.stream().anyMatch(l -> l.startsWith("Password authentication failed.")), answers.log.toString());
        assertEquals(List.of("Password: "), answers.prompts);
        assertTrue(e.getMessage().startsWith("Cannot authenticate with provided credentials."), e.getMessage());
        assertFalse(wrong.isConnected());

        SshClient noCipher = client(answers, "secret");
        noCipher.config("SSHEncryptionAlgorithms=arcfour");
        e = assertThrows(CertificateException.class, () -> connect(noCipher));
        assertTrue(e.getMessage().startsWith("Could not negotiate client encryption algorithm."), e.getMessage());
        assertFalse(noCipher.isConnected());
        waitForServerSessions();
    }

    @Test
    void signsInToOpenSshWithAnRsaKey(@TempDir Path dir) throws Exception {
        Path sshdBinary = Path.of("/usr/sbin/sshd");
        assumeTrue(Files.isExecutable(sshdBinary), "openssh-server is not installed");
        try {
            Files.createDirectories(Path.of("/run/sshd"));
        } catch (IOException e) {
            assumeTrue(false, "sshd needs /run/sshd, which cannot be made: " + e);
        }
        Path hostKey = dir.resolve("host_rsa");
        assertEquals(0, new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-b", "2048", "-N", "", "-f", hostKey.toString())
                .inheritIO().start().waitFor());
        Process keygen = new ProcessBuilder("ssh-keygen", "-l", "-E", "md5", "-f", hostKey + ".pub").start();
        String fingerprint = new String(keygen.getInputStream().readAllBytes(), StandardCharsets.US_ASCII).split(" ")[1];
        Files.writeString(dir.resolve("authorized_keys"), PublicKeyEntry.toString(userKey.getPublic()) + "\n");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Files.writeString(dir.resolve("sshd_config"), "ListenAddress 127.0.0.1:" + port + "\nHostKey " + hostKey
                + "\nHostKeyAlgorithms +ssh-rsa\nPubkeyAcceptedAlgorithms +ssh-rsa\nAuthorizedKeysFile "
                + dir.resolve("authorized_keys") + "\nStrictModes no\nUsePAM no\nPidFile none\n");
        Process openSsh = new ProcessBuilder(sshdBinary.toString(), "-D", "-e", "-f", dir.resolve("sshd_config").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("sshd.log").toFile()).start();
        try {
            SshClient client = client(new Answers(), "");
            client.setUserName(System.getProperty("user.name"));
            client.config("SSHAcceptServerHostKeyFingerPrint=" + fingerprint.substring("MD5:".length()));
            client.setCertificate(keyPairCertificate());
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                try (Socket probe = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException e) {
                    assertTrue(openSsh.isAlive() && System.currentTimeMillis() < end, Files.readString(dir.resolve("sshd.log")));
                    Thread.sleep(50);
                }
            }
            client.connectWithPort("127.0.0.1", port);
            assertTrue(client.isConnected());
            client.config("SSHKeyRenegotiate");
            client.disconnect();
            assertFalse(client.isConnected());
            assertTrue(Files.readString(dir.resolve("sshd.log")).contains("Accepted publickey"));
        } finally {
            openSsh.destroy();
            openSsh.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
