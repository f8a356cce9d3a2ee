package ZalriVia;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * Makes the tokens of the NTLM and Negotiate sign-in schemes (HTTP proxy authentication, SASL).
 * <p>
 * NTLM is done here ({@link NtlmMessages}): the first token is the Type 1 message, the answer to the
 * server's Type 2 challenge is the Type 3 message with an NTLMv2 response, or NTLMv1 when NTLMv2 is
 * off. Negotiate runs SPNEGO/Kerberos through the JDK's GSS-API, signing in to the KDC with JAAS; it
 * needs a reachable KDC.
 */
public class KerberosAuthenticator {

    /**
     * ASCII so the 21-byte channel-binding prefix has the same bytes under any default charset.
     */
    private static final Charset ASCII = Charset.forName("US-ASCII");

    private static final String SPNEGO_OID = "1.3.6.1.5.5.2";

    /**
     * The three constructor flags stay fixed for the life of the instance; the setters cover the
     * rest.
     */
    private final boolean delegate;

    private final boolean useSystemSspi;

    private final boolean extendedProtection;

    /**
     * When this is off, NTLM answers never carry channel bindings, even with extended protection.
     */
    private boolean useNtlmV2 = true;

    private boolean noLmResponse = true;

    private boolean autoSetProps = false;

    /**
     * Read each time bindings are built, so a change applies from the next token on.
     */
    private SslCertificate serverCertificate = null;

    private String moduleOptions = "";

    private String realm = "";

    private String kdc = "";

    private final StringBuilder log = new StringBuilder();

    /** "NTLM" or "Negotiate" once a token was made. */
    private String protocol = null;

    /** NTLM credentials, kept for a challenge given to {@link #processChallenge}. */
    private String ntlmUser = "";

    private String ntlmDomain = "";

    private String ntlmPassword = "";

    /**
     * Null until the first Negotiate start. Each new start disposes and replaces it.
     */
    private GSSContext context = null;

    private Subject subject = null;

    /**
     * @param delegate whether Negotiate asks the server for credential delegation
     * @param useSystemSspi whether Negotiate signs in with the system's Kerberos tickets (ticket cache)
     *     rather than the given user name and password
     * @param extendedProtection whether the server certificate's channel bindings are sent
     */
    public KerberosAuthenticator(boolean delegate, boolean useSystemSspi, boolean extendedProtection) {
        this.delegate = delegate;
        this.useSystemSspi = useSystemSspi;
        this.extendedProtection = extendedProtection;
    }

    public void setUseNtlmV2(boolean value) {
        useNtlmV2 = value;
    }

    /** Leaves the LM response out of NTLM answers. */
    public void setNoLmResponse(boolean value) {
        noLmResponse = value;
    }

    /** The TLS server certificate, used for channel bindings when extended protection is on. */
    public void setServerCertificate(SslCertificate certificate) {
        serverCertificate = certificate;
    }

    /** Extra Krb5LoginModule options, "name=value" pairs separated by ';' or white space. */
    public void setModuleOptions(String value) {
        moduleOptions = value == null ? "" : value;
    }

    public void setRealm(String value) {
        realm = value == null ? "" : value;
    }

    public void setKdc(String value) {
        kdc = value == null ? "" : value;
    }

    /**
     * When on, a realm or KDC left empty is taken from the user's realm or domain (the KDC being the
     * domain's DNS name) before the java.security.krb5.* properties are set.
     */
    public void setAutoSetProps(boolean value) {
        autoSetProps = value;
    }

    /** Returns the lines logged so far. */
    public String getLog() {
        return log.toString();
    }

    /**
     * Makes the next token of a sign-in. An empty {@code challenge} starts a new one (NTLM Type 1, or
     * the first Negotiate token); otherwise it is the server's token to answer.
     *
     * @param protocol "NTLM" or "Negotiate"
     * @param user the user name, "DOMAIN\\user" or (Negotiate) "user@REALM" also accepted
     * @param host the server host, or a service name such as "HTTP/host", for Negotiate
     * @param ctx a JAAS {@link Subject} already holding Kerberos credentials, or null
     * @return the token, or null when Negotiate has nothing more to send
     */
    public byte[] createToken(String protocol, String user, String domain, String password, String host, byte[] challenge,
        Object ctx) throws Exception {
        // A null or empty challenge starts a new sign-in. For Negotiate, so does having no context
        // yet.
        boolean first = challenge == null || challenge.length == 0;
        user = user == null ? "" : user;
        domain = domain == null ? "" : domain;
        password = password == null ? "" : password;
        if ("NTLM".equalsIgnoreCase(protocol)) {
            int slash = user.indexOf('\\');
            if (slash >= 0 && domain.length() == 0) {
                domain = user.substring(0, slash);
                user = user.substring(slash + 1);
            }
            // Stored on every call so that processChallenge can answer a Type 2 message later.
            this.protocol = "NTLM";
            ntlmUser = user;
            ntlmDomain = domain;
            ntlmPassword = password;
            if (first) {
                writeLog("NTLM: negotiate message");
                return NtlmMessages.negotiate(useNtlmV2);
            }
            return ntlmAnswer(challenge);
        }
        if ("Negotiate".equalsIgnoreCase(protocol)) {
            // With no context, a non-empty challenge is dropped and the first token is sent.
            if (first || context == null) {
                startContext(user, domain, password, host, ctx);
                // An empty input token makes initSecContext produce the first SPNEGO token.
                return step(new byte[0]);
            }
            return step(challenge);
        }
        throw new DerException(0, "Unsupported authentication protocol: " + protocol + ".");
    }

    /**
     * Feeds a later server token. For Negotiate the context goes on, and once it is established the
     * token is a wrapped message that is unwrapped; {@code isServerAuthenticated[0]} tells whether the
     * server proved itself. For NTLM the token is the Type 2 message and the Type 3 message is returned.
     *
     * @param sequence the caller's step number, logged only: GSS-API and NTLM keep their own state
     */
    public byte[] processChallenge(byte[] challenge, int sequence, boolean[] isServerAuthenticated) throws Exception {
        // challenge must not be null.
        writeLog("challenge " + sequence + ", " + challenge.length + " bytes");
        // Compared case-sensitively, which holds because createToken stores the exact spelling.
        if ("NTLM".equals(protocol)) {
            // NTLM never proves the server, so the flag is always false here.
            isServerAuthenticated[0] = false;
            return ntlmAnswer(challenge);
        }
        // No Negotiate context has been started, so there is nothing to answer.
        if (context == null) {
            return new byte[0];
        }
        if (!context.isEstablished()) {
            byte[] out = step(challenge);
            // True only once the context is established and mutual authentication was granted.
            isServerAuthenticated[0] = context.isEstablished() && context.getMutualAuthState();
            // A finished handshake may yield no token; callers get an empty array, never null.
            return out == null ? new byte[0] : out;
        }
        isServerAuthenticated[0] = context.getMutualAuthState();
        return context.unwrap(challenge, 0, challenge.length, new MessageProp(0, false));
    }

    /**
     * Wraps a message with the established Negotiate context, signed, and encrypted when
     * {@code encrypt} is set (the SASL GSSAPI security layer).
     *
     * @param sequence the caller's message number, logged only: GSS-API numbers its own messages
     */
    public byte[] wrap(byte[] message, int sequence, boolean encrypt) throws Exception {
        // Only an established context can protect messages.
        if (context == null || !context.isEstablished()) {
            throw new DerException(0, "No established Negotiate context to wrap a message with.");
        }
        writeLog("wrap " + sequence + ", " + message.length + " bytes" + (encrypt ? ", encrypted" : ""));
        // QOP 0 is the mechanism's default protection. encrypt chooses confidentiality over
        // integrity alone.
        return context.wrap(message, 0, message.length, new MessageProp(0, encrypt));
    }

    private byte[] ntlmAnswer(byte[] challenge) throws Exception {
        byte[] binding = null;
        byte[] appData = channelBindingData();
        if (appData != null && useNtlmV2) {
            // MD5 of the gss_channel_bindings_struct: four zero address fields, then the length-prefixed data.
            byte[] struct = new byte[20 + appData.length];
            struct[16] = (byte) appData.length;
            struct[17] = (byte) (appData.length >>> 8);
            System.arraycopy(appData, 0, struct, 20, appData.length);
            binding = NtlmMessages.md5(struct);
        }
        writeLog("NTLM: authenticate message (" + (useNtlmV2 ? "NTLMv2" : "NTLMv1") + ")" + (binding != null ? " with channel bindings" : ""));
        return NtlmMessages.authenticate(challenge, ntlmUser, ntlmDomain, ntlmPassword, useNtlmV2, noLmResponse, binding);
    }

    /**
     * The RFC 5929 "tls-server-end-point" data for the server certificate, or null when extended
     * protection is off or there is no certificate. The hash follows the certificate's signature
     * hash, with MD5 and SHA-1 raised to SHA-256.
     */
    private byte[] channelBindingData() throws Exception {
        if (!extendedProtection || serverCertificate == null) {
            return null;
        }
        X509Certificate cert = serverCertificate.getCertificate();
        byte[] encoded = cert.getEncoded();
        // The root locale keeps the prefix test independent of the default locale.
        String sig = cert.getSigAlgName().toUpperCase(Locale.ROOT);
        // "SHA384withRSA" picks SHA-384. Every name not starting SHA384 or SHA512 uses SHA-256.
        String hash = sig.startsWith("SHA384") ? "SHA-384" : sig.startsWith("SHA512") ? "SHA-512" : "SHA-256";
        byte[] prefix = "tls-server-end-point:".getBytes(ASCII);
        byte[] digest = MessageDigest.getInstance(hash).digest(encoded);
        // Prefix then hash: 53 bytes for SHA-256, 69 for SHA-384, 85 for SHA-512.
        byte[] data = new byte[prefix.length + digest.length];
        System.arraycopy(prefix, 0, data, 0, prefix.length);
        System.arraycopy(digest, 0, data, prefix.length, digest.length);
        return data;
    }

    /** Signs in (unless a Subject is given) and creates the SPNEGO context for the host's service. */
    private void startContext(String user, String domain, String password, String host, Object ctx) throws Exception {
        protocol = "Negotiate";
        if (context != null) {
            context.dispose();
            context = null;
        }
        String principal = principal(user, domain);
        // Set before login, which rereads the Kerberos configuration (refreshKrb5Config).
        setKerberosProperties(principal);
        // A caller's Subject skips the KDC sign-in, and the password goes unused.
        if (ctx instanceof Subject) {
            subject = (Subject) ctx;
        } else {
            subject = login(principal, password);
        }
        // Host-based names are service@host. "ldap/dc1" becomes "ldap@dc1", a bare "dc1" becomes
        // "HTTP@dc1", and a name holding '@' is kept. Every '/' is replaced.
        String service = host.indexOf('@') >= 0 ? host : host.indexOf('/') >= 0 ? host.replace('/', '@') : "HTTP@" + host;
        GSSManager manager = GSSManager.getInstance();
        GSSName server = manager.createName(service, GSSName.NT_HOSTBASED_SERVICE);
        context = manager.createContext(server, new Oid(SPNEGO_OID), null, GSSContext.DEFAULT_LIFETIME);
        // Always requested. processChallenge reports whether the server granted it.
        context.requestMutualAuth(true);
        context.requestCredDeleg(delegate);
        // Bindings must be set before the first initSecContext call.
        byte[] appData = channelBindingData();
        if (appData != null) {
            context.setChannelBinding(new ChannelBinding(appData));
        }
        writeLog("Negotiate: context for " + service + " as " + (principal.length() > 0 ? principal : "the default principal"));
    }

    /** Runs one initSecContext step as the signed-in subject (credentials are fetched on the first). */
    private byte[] step(final byte[] token) throws Exception {
        try {
            // Run inside doAs so that GSS-API takes the Kerberos credentials from subject.
            return Subject.doAs(subject, new PrivilegedExceptionAction<byte[]>() {
                public byte[] run() throws Exception {
                    return context.initSecContext(token, 0, token.length);
                }
            });
        } catch (java.security.PrivilegedActionException e) {
            // The wrapped exception is rethrown in place of the PrivilegedActionException.
            writeLog("Negotiate: " + DerException.describe(e.getException()));
            throw e.getException();
        }
    }

    /** "user@REALM" from "user@REALM", "DOMAIN\\user", or the user and domain; "" for the ticket cache's own. */
    private static String principal(String user, String domain) {
        int slash = user.indexOf('\\');
        // A name with '@' is already a principal. An empty one means the ticket cache's principal.
        if (user.indexOf('@') >= 0 || user.length() == 0) {
            return user;
        }
        if (slash >= 0) {
            return user.substring(slash + 1) + "@" + user.substring(0, slash).toUpperCase(Locale.ROOT);
        }
        // ("user", "corp") gives "user@CORP". With no domain, the bare name is left as is.
        return domain.length() > 0 ? user + "@" + domain.toUpperCase(Locale.ROOT) : user;
    }

    /** Sets java.security.krb5.realm and .kdc (the JDK wants both or neither). */
    private void setKerberosProperties(String principal) {
        String r = realm;
        String k = kdc;
        // Only empty values are filled, so an explicit realm or KDC always wins.
        if (autoSetProps) {
            int at = principal.indexOf('@');
            if (r.length() == 0 && at >= 0) {
                r = principal.substring(at + 1);
            }
            if (k.length() == 0) {
                // "user@CORP" gives realm "CORP" and KDC "corp". With no realm the KDC stays empty
                // and nothing is set.
                k = r.toLowerCase(Locale.ROOT);
            }
        }
        if (r.length() > 0 && k.length() > 0) {
            // These are system properties, so they apply to every Kerberos sign-in in the JVM.
            System.setProperty("java.security.krb5.realm", r);
            System.setProperty("java.security.krb5.kdc", k);
            writeLog("Kerberos realm " + r + ", KDC " + k);
        }
    }

    /** Signs in to the KDC with the JDK's Krb5LoginModule, from the ticket cache when useSystemSspi is set. */
    private Subject login(String principal, final String password) throws Exception {
        final Map<String, String> options = new HashMap<String, String>();
        options.put("refreshKrb5Config", "true");
        // Cache tickets are used with no prompting; without a principal there is no name to ask a
        // password for.
        if (useSystemSspi || principal.length() == 0) {
            options.put("useTicketCache", "true");
            options.put("doNotPrompt", "true");
        }
        if (principal.length() > 0) {
            options.put("principal", principal);
        }
        // Applied last, so they override the defaults above. Tokens without '=' or with an empty
        // name are skipped, e.g. "debug=true;storeKey=false".
        for (String pair : moduleOptions.split("[;\\s]+")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                options.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        // The same single REQUIRED entry is returned for any name, so the "" name below needs no
        // system configuration.
        Configuration config = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
            }
        };
        final String name = principal;
        CallbackHandler handler = new CallbackHandler() {
            // Only name and password are answered. Any other callback fails the login.
            public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
                for (Callback cb : callbacks) {
                    if (cb instanceof NameCallback) {
                        ((NameCallback) cb).setName(name);
                    } else if (cb instanceof PasswordCallback) {
                        ((PasswordCallback) cb).setPassword(password.toCharArray());
                    } else {
                        throw new UnsupportedCallbackException(cb);
                    }
                }
            }
        };
        LoginContext lc = new LoginContext("", new Subject(), handler, config);
        try {
            lc.login();
        } catch (javax.security.auth.login.LoginException e) {
            // The module's cause, when present, gives the more specific message.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            writeLog("Kerberos: sign-in failed: " + DerException.describe(cause));
            throw new DerException(e, 0, "Kerberos sign-in failed: " + DerException.describe(cause));
        }
        writeLog("Kerberos: signed in as " + (principal.length() > 0 ? principal : "the ticket cache's principal"));
        return lc.getSubject();
    }

    private void writeLog(String line) {
        log.append(line).append("\r\n");
    }
}
