package ZalriVia;

import java.net.Socket;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * TLS for one {@link Connection}, on the JDK's JSSE. {@link #startHandshake} layers an SSLSocket
 * over the connection's plain socket and runs the handshake on a thread of its own. The peer's
 * certificate goes to the connection's {@link Connection#sslServerAuthentication}, which accepts or
 * refuses it; a refused certificate fails the handshake. The end of the handshake is reported to
 * {@link Connection#sslHandshakeComplete} with the plain socket as source and the SSL socket.
 * Settings apply from the next handshake on.
 */
public class SslProvider {

    /** An unaccepted peer certificate ended the handshake. */
    public static final int ERROR_REJECTED = 13002;

    /** The handshake failed for another reason. */
    public static final int ERROR_HANDSHAKE = 13003;

    /** The settings cannot make a handshake (unknown protocol, provider or suite, no certificate). */
    public static final int ERROR_SETTINGS = 13004;

    /** A stalled peer fails the handshake after this long without data, in ms. */
    private static final int HANDSHAKE_READ_LIMIT = 60000;

    /** EnabledProtocols bits and their JSSE names, bit pairs as in SChannel's SP_PROT_* values. */
    private static final int[] PROTOCOL_BITS = { 0x30, 0xC0, 0x300, 0xC00, 0x3000 };

    /**
     * Index-matched to PROTOCOL_BITS; this oldest-first order is the order of the enabled list.
     */
    private static final String[] PROTOCOL_NAMES = { "SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3" };

    /**
     * Finds the first run of digits after an underscore, e.g. "AES_256_GCM_SHA384" gives 256.
     */
    private static final Pattern KEY_BITS = Pattern.compile("_(\\d+)");

    /** The JDK's own trust check, shared. */
    private static X509ExtendedTrustManager defaultTrust;

    /** The plain socket of the last handshake. */
    public volatile Socket plainSocket;

    /** The SSL socket of the last handshake; null after a failed one. */
    public volatile SSLSocket sslSocket;

    private final Connection connection;

    private final Object lock;

    private String protocol = "TLS";

    private String providerName = "*";

    private int cipherStrength = 0;

    private boolean preferPfsCipherSuites = false;

    private boolean preferEnabledCipherSuites = false;

    private String enabledCipherSuites = "";

    private int enabledProtocols = 0;

    private SslCertificate localCertificate;

    private SslCertificate acceptedCertificate;

    private volatile SslCertificate peerCertificate;

    private volatile DerException error;

    /** Set by the certificate check when the peer's certificate was refused: why. */
    private volatile String rejection;

    /** Host name the peer's certificate is checked against. */
    private volatile String host = "";

    /** Kept between handshakes while sessions may be resumed; dropped when a setting changes. */
    private SSLContext context;

    SslProvider(Connection connection, Object lock) {
        this.connection = connection;
        this.lock = lock;
    }

    /** Minimum strength of the cipher suites, in bits of the bulk cipher (3DES counts 112); 0 for any. */
    public void setCipherStrength(int bits) {
        cipherStrength = bits;
    }

    public int getCipherStrength() {
        return cipherStrength;
    }

    /** The SSLContext protocol ("TLS", "TLSv1.2", ...). */
    public void setProtocol(String protocol) {
        this.protocol = TextUtil.isEmpty(protocol) ? "TLS" : protocol;
        // Dropping the context makes the next handshake build one with the new protocol. Suites,
        // protocols and strength are applied per socket in configure() and keep it.
        context = null;
    }

    public String getProtocol() {
        return protocol;
    }

    /** Puts the suites with forward secrecy (ephemeral DH or ECDH, all of TLS 1.3) first. */
    public void setPreferPfsCipherSuites(boolean value) {
        preferPfsCipherSuites = value;
    }

    public boolean isPreferPfsCipherSuites() {
        return preferPfsCipherSuites;
    }

    /** In server mode, picks the suite by this side's order rather than the client's. */
    public void setPreferEnabledCipherSuites(boolean value) {
        preferEnabledCipherSuites = value;
    }

    public boolean isPreferEnabledCipherSuites() {
        return preferEnabledCipherSuites;
    }

    /** JSSE suite names, separated by commas or spaces, in order of preference; empty for the JDK's defaults. */
    public void setEnabledCipherSuites(String suites) {
        enabledCipherSuites = TextUtil.nullToEmpty(suites);
    }

    public String getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    /**
     * Allowed protocols as a bit mask: 0x30 SSL 3, 0xC0 TLS 1.0, 0x300 TLS 1.1, 0xC00 TLS 1.2,
     * 0x3000 TLS 1.3 (either bit of a pair enables it); 0 for the JDK's defaults.
     */
    public void setEnabledProtocols(int mask) {
        enabledProtocols = mask;
    }

    public int getEnabledProtocols() {
        return enabledProtocols;
    }

    /** The JCA provider of the SSLContext; empty or "*" for the JDK's choice. */
    public void setProviderName(String name) {
        providerName = TextUtil.nullToEmpty(name);
        context = null;
    }

    public String getProviderName() {
        return providerName;
    }

    /**
     * The certificate with private key this side presents: the client's certificate in client
     * mode, the server's own in server mode. Null for none.
     */
    public void setClientCertificate(SslCertificate cert) {
        // Compared by reference: setting the same object again keeps the context and its resumable
        // sessions.
        if (cert != localCertificate) {
            localCertificate = cert;
            context = null;
        }
    }

    /** A peer certificate with exactly this encoding reaches the owner already accepted. */
    public void setAcceptedCertificate(SslCertificate cert) {
        acceptedCertificate = cert;
    }

    /** The certificate the peer presented in the last handshake, or null. */
    public SslCertificate getServerCertificate() {
        return peerCertificate;
    }

    /** Whether the socket is an open TLS socket. */
    public boolean isSecured(Socket socket) {
        return socket instanceof SSLSocket && !socket.isClosed();
    }

    /** The failure of the last handshake, or null. */
    public DerException getError() {
        return error;
    }

    /**
     * Layers TLS over a connected socket and starts the handshake on its own thread. Errors in
     * the settings are left in {@link #getError()} at once; the outcome of the handshake is left
     * there before the connection hears of it.
     *
     * @param plain the connected plain socket.
     * @param host the host the peer's certificate must name (also sent as SNI in client mode).
     * @param clientMode true for the client side of the handshake.
     * @param needClientAuth server mode: a client certificate is required.
     * @param wantClientAuth server mode: a client certificate is asked for.
     * @param reuseSession whether an earlier session of this provider may be resumed.
     * @param autoClose whether closing the SSL socket also closes the plain one.
     * @return the SSL socket, or null when it could not be made.
     */
    public Socket startHandshake(final Socket plain, String host, boolean clientMode, boolean needClientAuth,
            boolean wantClientAuth, boolean reuseSession, boolean autoClose) {
        // The last outcome is reset before anything can fail, so getError() reflects only this
        // attempt.
        error = null;
        rejection = null;
        if (!reuseSession) {
            // A resumed session skips the certificate check, so the last peer's certificate stays.
            peerCertificate = null;
        }
        plainSocket = plain;
        sslSocket = null;
        this.host = TextUtil.nullToEmpty(host);
        final SSLSocket ssl;
        try {
            // Server mode cannot work without a key manager, so this is checked before a context
            // is built.
            if (!clientMode && localCertificate == null) {
                throw new DerException(ERROR_SETTINGS, "A server-side TLS handshake needs a certificate with a private key.");
            }
            // Sessions are cached in the context, so a fresh context cannot resume an earlier one.
            if (context == null || !reuseSession) {
                context = createContext();
            }
            // JSSE uses this name for SNI and session lookup. With no host given, the address
            // literal is used instead.
            String peer = this.host.length() > 0 ? this.host : plain.getInetAddress().getHostAddress();
            ssl = (SSLSocket) context.getSocketFactory().createSocket(plain, peer, plain.getPort(), autoClose);
            ssl.setUseClientMode(clientMode);
            configure(ssl, clientMode, needClientAuth, wantClientAuth);
        } catch (DerException e) {
            error = e;
            return null;
        } catch (Exception e) {
            error = new DerException(e, ERROR_SETTINGS, "Cannot start TLS: " + DerException.describe(e));
            return null;
        }
        // Published before the thread starts; a failed handshake sets it back to null.
        sslSocket = ssl;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                handshake(plain, ssl);
            }
        }, "TLS handshake");
        // A daemon thread, so a stalled handshake does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
        return ssl;
    }

    /** Runs on the handshake thread. */
    private void handshake(Socket plain, SSLSocket ssl) {
        try {
            // The caller's read timeout is restored only on success; after a failure the socket is
            // closed anyway.
            int readTimeout = ssl.getSoTimeout();
            ssl.setSoTimeout(HANDSHAKE_READ_LIMIT);
            ssl.startHandshake();
            ssl.setSoTimeout(readTimeout);
            SSLSession session = ssl.getSession();
            connection.writeLog("TLS handshake complete: " + session.getProtocol() + ", " + session.getCipherSuite() + ".");
        } catch (Exception e) {
            // checkPeer sets rejection on this thread before it throws, which tells a refused
            // certificate apart from other failures.
            error = rejection != null
                    ? new DerException(e, ERROR_REJECTED, rejection)
                    : new DerException(e, ERROR_HANDSHAKE, "TLS handshake failed: " + DerException.describe(e));
            // The error and the null socket are both in place before sslHandshakeComplete, as
            // startHandshake promises.
            sslSocket = null;
            try {
                ssl.close();
            } catch (Exception ignored) {
                // The handshake already failed.
            }
        }
        try {
            connection.sslHandshakeComplete(error, plain, ssl);
        } finally {
            // Notified in a finally block, so anyone waiting on the lock wakes even if the
            // callback throws.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    private SSLContext createContext() throws Exception {
        SSLContext created = providerName.length() == 0 || providerName.equals("*")
                ? SSLContext.getInstance(protocol)
                : SSLContext.getInstance(protocol, providerName);
        KeyManager[] keys = localCertificate == null ? null : new KeyManager[] { new LocalKey(localCertificate) };
        // Every peer certificate goes through PeerCheck; a null SecureRandom selects the JDK's
        // default.
        created.init(keys, new TrustManager[] { new PeerCheck() }, null);
        return created;
    }

    /** Applies suites, protocols and client authentication to a new SSL socket. */
    private void configure(SSLSocket ssl, boolean clientMode, boolean needClientAuth, boolean wantClientAuth) {
        SSLParameters params = ssl.getSSLParameters();
        List<String> suites = new ArrayList<String>();
        int usable = 0;
        // An empty setting splits to one empty name, which selects the socket's default suites
        // instead.
        String[] named = enabledCipherSuites.trim().split("[,\\s]+");
        for (String suite : named[0].length() > 0 ? named : params.getCipherSuites()) {
            if (cipherStrength <= 0 || strength(suite) >= cipherStrength) {
                suites.add(suite);
                // An SCSV is a signalling value, not a usable suite: a list left with only
                // TLS_EMPTY_RENEGOTIATION_INFO_SCSV fails below.
                usable += suite.endsWith("_SCSV") ? 0 : 1;
            }
        }
        if (preferPfsCipherSuites) {
            List<String> pfs = new ArrayList<String>();
            for (String suite : suites) {
                // TLS 1.3 names have no "_WITH_" (e.g. "TLS_AES_128_GCM_SHA256"), and "DHE_"
                // covers both DHE and ECDHE. Each group keeps its relative order.
                if (suite.indexOf("_WITH_") < 0 || suite.indexOf("DHE_") >= 0) {
                    pfs.add(suite);
                }
            }
            suites.removeAll(pfs);
            suites.addAll(0, pfs);
        }
        if (usable == 0) {
            throw new DerException(ERROR_SETTINGS, "No cipher suite of at least " + cipherStrength + " bits is enabled.");
        }
        params.setCipherSuites(suites.toArray(new String[0]));
        if (enabledProtocols != 0) {
            List<String> supported = Arrays.asList(ssl.getSupportedProtocols());
            List<String> protocols = new ArrayList<String>();
            for (int i = 0; i < PROTOCOL_BITS.length; i++) {
                // E.g. mask 0x3C00 gives TLSv1.2 and TLSv1.3. Names the socket does not support
                // are dropped, and it fails only when none remain.
                if ((enabledProtocols & PROTOCOL_BITS[i]) != 0 && supported.contains(PROTOCOL_NAMES[i])) {
                    protocols.add(PROTOCOL_NAMES[i]);
                }
            }
            if (protocols.isEmpty()) {
                throw new DerException(ERROR_SETTINGS, "None of the enabled protocols (" + enabledProtocols + ") is supported.");
            }
            params.setProtocols(protocols.toArray(new String[0]));
        }
        // JSSE honours this order only in server mode.
        params.setUseCipherSuitesOrder(preferEnabledCipherSuites);
        if (clientMode && host.length() > 0) {
            // Makes the JDK's trust check also match the host name against the certificate.
            params.setEndpointIdentificationAlgorithm("HTTPS");
        }
        if (!clientMode) {
            // setWantClientAuth clears need, so need is applied after it. setNeedClientAuth(false)
            // would also clear want, so it is called only with true.
            params.setWantClientAuth(wantClientAuth);
            if (needClientAuth) {
                params.setNeedClientAuth(true);
            }
        }
        ssl.setSSLParameters(params);
    }

    /** Bits of a suite's bulk cipher, from its JSSE name; signalling suites pass any limit. */
    private static int strength(String suite) {
        if (suite.endsWith("_SCSV")) {
            return Integer.MAX_VALUE;
        }
        int with = suite.indexOf("_WITH_");
        // "TLS_RSA_WITH_AES_128_CBC_SHA" gives "AES_128_CBC_SHA"; TLS 1.3's
        // "TLS_AES_256_GCM_SHA384" gives "AES_256_GCM_SHA384".
        String cipher = with >= 0 ? suite.substring(with + 6) : suite.substring(suite.indexOf('_') + 1);
        if (cipher.startsWith("NULL")) {
            return 0;
        } else if (suite.indexOf("EXPORT") >= 0 || cipher.startsWith("DES40")) {
            return 40;
        } else if (cipher.startsWith("DES_")) {
            return 56;
        } else if (cipher.startsWith("3DES")) {
            return 112;
        } else if (cipher.startsWith("CHACHA20")) {
            return 256;
        }
        Matcher m = KEY_BITS.matcher(cipher);
        // Names without an underscore-digit run count as 128.
        return m.find() ? Integer.parseInt(m.group(1)) : 128;
    }

    /**
     * The check behind every handshake: the peer's certificate counts as accepted when the JDK's
     * trust store (and host name check) passes it or when it is the accepted certificate; then the
     * connection decides, and a refusal fails the handshake.
     */
    private void checkPeer(X509Certificate[] chain, String authType, Socket socket, boolean peerIsServer)
            throws CertificateException {
        String status = "OK";
        try {
            // The JDK check only produces a status here; its failure alone does not refuse the
            // peer.
            if (peerIsServer) {
                defaultTrust().checkServerTrusted(chain, authType, socket);
            } else {
                defaultTrust().checkClientTrusted(chain, authType, socket);
            }
        } catch (Exception e) {
            status = DerException.describe(e);
        }
        byte[] encoded = chain[0].getEncoded();
        // Recorded before the decision, so a refused handshake still exposes the peer's
        // certificate. JSSE's array is kept as it is.
        peerCertificate = new SslCertificate(chain, null);
        // Trusted when the JDK check passes or the bytes equal the accepted certificate; the
        // connection may flip the verdict either way.
        boolean[] accept = { status.equals("OK") || acceptedCertificate != null
                && Arrays.equals(encoded, acceptedCertificate.getCertificate().getEncoded()) };
        // The engine and plain overloads pass no socket, and then the protocol is reported as
        // empty.
        SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
        connection.sslServerAuthentication(encoded, host, session != null ? session.getProtocol() : "", status, accept);
        if (!accept[0]) {
            rejection = "The peer's certificate was not accepted: " + chain[0].getSubjectX500Principal().getName()
                    + (status.equals("OK") ? "." : " (" + status + ").");
            // Throwing fails the handshake; handshake() turns rejection into ERROR_REJECTED.
            throw new CertificateException(rejection);
        }
    }

    private static synchronized X509ExtendedTrustManager defaultTrust() throws Exception {
        if (defaultTrust == null) {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore selects the JDK's default trust store.
            factory.init((KeyStore) null);
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509ExtendedTrustManager) {
                    defaultTrust = (X509ExtendedTrustManager) tm;
                }
            }
        }
        // A missing manager is not cached, so every check tries again and throws.
        if (defaultTrust == null) {
            throw new CertificateException("The JDK has no X509 trust manager.");
        }
        return defaultTrust;
    }

    /** Hands every peer certificate to {@link #checkPeer}; any issuer may be offered. */
    private final class PeerCheck extends X509ExtendedTrustManager {

        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkPeer(chain, authType, socket, true);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            checkPeer(chain, authType, socket, false);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkPeer(chain, authType, null, true);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            checkPeer(chain, authType, null, false);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkPeer(chain, authType, null, true);
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            checkPeer(chain, authType, null, false);
        }

        public X509Certificate[] getAcceptedIssuers() {
            // An empty list means a server names no acceptable CAs, so a client may offer any
            // certificate.
            return new X509Certificate[0];
        }
    }

    /** Offers the one local certificate for every key type its key fits, whatever issuers the peer names. */
    private static final class LocalKey extends X509ExtendedKeyManager {

        private static final String ALIAS = "local";

        private final SslCertificate cert;

        LocalKey(SslCertificate cert) {
            this.cert = cert;
        }

        private boolean fits(String keyType) {
            String algorithm = cert.getPrivateKey().getAlgorithm();
            // E.g. an "EC" key fits the key types "EC" and "EC_EC", but not "RSA".
            return keyType != null && (keyType.equalsIgnoreCase(algorithm) || keyType.startsWith(algorithm + "_"));
        }

        private String[] aliases(String keyType) {
            // Null means no alias, and JSSE then offers no certificate for that key type.
            return fits(keyType) ? new String[] { ALIAS } : null;
        }

        private String choose(String[] keyTypes) {
            for (String keyType : keyTypes) {
                if (fits(keyType)) {
                    return ALIAS;
                }
            }
            return null;
        }

        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return aliases(keyType);
        }

        public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
            return choose(keyTypes);
        }

        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return choose(new String[] { keyType });
        }

        public String chooseEngineClientAlias(String[] keyTypes, Principal[] issuers, SSLEngine engine) {
            return choose(keyTypes);
        }

        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return choose(new String[] { keyType });
        }

        public X509Certificate[] getCertificateChain(String alias) {
            return ALIAS.equals(alias) ? cert.getChain() : null;
        }

        public PrivateKey getPrivateKey(String alias) {
            return ALIAS.equals(alias) ? cert.getPrivateKey() : null;
        }
    }
}
