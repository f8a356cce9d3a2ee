package ZalriVia;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Answers an HTTP proxy's 401/407 challenge with Basic or Digest credentials (RFC 7617, RFC 7616 and
 * RFC 2617: MD5, MD5-sess, SHA-256 and SHA-256-sess; qop "auth" or "auth-int").
 * <p>
 * Use: {@link #addChallenge} for each Proxy-Authenticate header, {@link #setCredentials},
 * {@link #prepare} for the request, then {@link #getAuthorization} for the Proxy-Authorization value.
 * The strongest scheme offered wins: Digest SHA-256, then Digest MD5, then Basic.
 */
public class ProxyAuthenticator {

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * One generator shared by every instance makes the client nonces.
     */
    private static final SecureRandom random = new SecureRandom();

    /** Parsed challenges, each a table of lower-case parameter names with the scheme under "". */
    private final List<Hashtable<String, String>> challenges = new ArrayList<Hashtable<String, String>>();

    private String user = "";

    private String password = "";

    /**
     * Stays "" until prepare, and reset clears it again.
     */
    private String authorization = "";

    /** Nonce of the last Digest answer and how many requests used it (the "nc" value). */
    private String lastNonce = null;

    private int nonceCount = 0;

    public ProxyAuthenticator() {
    }

    /** Adds the value of one Proxy-Authenticate (or WWW-Authenticate) header; it may hold several challenges. */
    public void addChallenge(String headerValue) {
        if (headerValue == null) {
            return;
        }
        String s = headerValue;
        // A one-element array works as a cursor that the helper methods advance.
        int[] pos = new int[] {0};
        Hashtable<String, String> current = null;
        while (true) {
            skip(s, pos, " \t,");
            if (pos[0] >= s.length()) {
                break;
            }
            String token = readToken(s, pos);
            if (token.length() == 0) {
                // Not a token character: skip it so a malformed header cannot loop forever.
                pos[0]++;
                continue;
            }
            skip(s, pos, " \t");
            // A token followed by '=' is a parameter of the current challenge, any other starts a new
            // challenge. A token68 value ("Negotiate abc==") ends up as a harmless odd parameter.
            if (current != null && pos[0] < s.length() && s.charAt(pos[0]) == '=') {
                pos[0]++;
                skip(s, pos, " \t");
                // Names are lower-cased so that "nonce", "qop" and the rest match in any case; a
                // repeated name keeps its last value.
                current.put(token.toLowerCase(Locale.ROOT), readValue(s, pos));
            } else {
                current = new Hashtable<String, String>();
                // The scheme goes under "", which no parameter can use because empty tokens are
                // skipped above.
                current.put("", token);
                challenges.add(current);
            }
        }
    }

    /** Sets the user name and password sent in the answer. */
    public void setCredentials(String user, String password) {
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    /**
     * Builds the answer for a request from the collected challenges; {@link #getAuthorization} returns it.
     * The body is only hashed when the proxy asks for qop "auth-int" alone.
     *
     * @throws DerException 118 when challenges were given but none uses a scheme handled here
     */
    public void prepare(String method, String uri, byte[] body) {
        Hashtable<String, String> digest = null;
        // With no challenge at all, Basic is sent up front.
        boolean basic = challenges.isEmpty();
        int best = -1;
        StringBuilder offered = new StringBuilder();
        for (Hashtable<String, String> c : challenges) {
            String scheme = c.get("");
            offered.append(offered.length() > 0 ? ", " : "").append(scheme);
            if (scheme.equalsIgnoreCase("Basic")) {
                basic = true;
            } else if (scheme.equalsIgnoreCase("Digest") && c.get("nonce") != null) {
                int rank = digestRank(c.get("algorithm"));
                // Strictly greater: among equal ranks the first challenge wins, and an unsupported
                // algorithm (-1) never replaces the -1 start.
                if (rank > best) {
                    best = rank;
                    digest = c;
                }
            }
        }
        if (digest != null) {
            // A null body is hashed as no bytes.
            authorization = digestAnswer(digest, method, uri, body == null ? new byte[0] : body);
        } else if (basic) {
            String pair = user + ":" + password;
            // For example user "u" and password "p" give "Basic dTpw".
            authorization = "Basic " + java.util.Base64.getEncoder().encodeToString(pair.getBytes(UTF8));
        } else {
            throw new DerException(118, "Firewall error. No supported proxy authentication scheme offered: " + offered + ".");
        }
    }

    /** Returns the Proxy-Authorization value built by the last {@link #prepare}, "" before it. */
    public String getAuthorization() {
        return authorization;
    }

    /** Forgets the challenges and the last answer, for a new handshake. */
    public void reset() {
        challenges.clear();
        authorization = "";
        lastNonce = null;
        nonceCount = 0;
    }

    /** Ranks a Digest algorithm: -1 unsupported, 0 MD5 family, 1 SHA-256 family. */
    private static int digestRank(String algorithm) {
        // A challenge with no algorithm parameter counts as MD5.
        String a = algorithm == null ? "MD5" : algorithm.toUpperCase(Locale.ROOT);
        if (a.equals("MD5") || a.equals("MD5-SESS")) {
            return 0;
        }
        if (a.equals("SHA-256") || a.equals("SHA-256-SESS")) {
            return 1;
        }
        return -1;
    }

    private String digestAnswer(Hashtable<String, String> c, String method, String uri, byte[] body) {
        String algorithm = c.get("algorithm");
        String alg = algorithm == null ? "MD5" : algorithm.toUpperCase(Locale.ROOT);
        boolean sess = alg.endsWith("-SESS");
        String hashName = alg.startsWith("SHA-256") ? "SHA-256" : "MD5";
        String realm = valueOr(c.get("realm"), "");
        String nonce = c.get("nonce");
        String opaque = c.get("opaque");
        // RFC 7616 section 4: with charset=UTF-8 the credentials are UTF-8, otherwise ISO-8859-1.
        Charset cs = "UTF-8".equalsIgnoreCase(c.get("charset")) ? UTF8 : LATIN1;

        String qop = null;
        String qops = c.get("qop");
        if (qops != null) {
            // "auth" is taken whenever it is offered, in any position; "auth-int" only when "auth"
            // is absent. For example "auth-int, auth" gives "auth".
            for (String q : qops.split(",")) {
                q = q.trim().toLowerCase(Locale.ROOT);
                if (q.equals("auth")) {
                    qop = q;
                } else if (q.equals("auth-int") && qop == null) {
                    qop = q;
                }
            }
        }

        // The count restarts for a new nonce and rises with each answer to the same nonce.
        if (!nonce.equals(lastNonce)) {
            lastNonce = nonce;
            nonceCount = 0;
        }
        nonceCount++;
        // Eight lower-case hex digits; the third answer to one nonce sends 00000003.
        String nc = String.format("%08x", nonceCount);
        // A new 16-byte client nonce for every answer, sent as 32 hex digits.
        byte[] cb = new byte[16];
        random.nextBytes(cb);
        String cnonce = hex(cb);

        String ha1 = hash(hashName, (user + ":" + realm + ":" + password).getBytes(cs));
        // The -sess algorithms hash HA1 again with the nonce and client nonce, so it differs on
        // each answer.
        if (sess) {
            ha1 = hash(hashName, (ha1 + ":" + nonce + ":" + cnonce).getBytes(cs));
        }
        String a2 = method + ":" + uri;
        if ("auth-int".equals(qop)) {
            // Only "auth-int" covers the body, appending its hash to method and URI.
            a2 += ":" + hash(hashName, body);
        }
        String ha2 = hash(hashName, a2.getBytes(cs));
        String response;
        // Without qop the response leaves out nc, cnonce and qop, and they are not sent.
        if (qop != null) {
            response = hash(hashName, (ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2).getBytes(cs));
        } else {
            response = hash(hashName, (ha1 + ":" + nonce + ":" + ha2).getBytes(cs));
        }

        StringBuilder sb = new StringBuilder("Digest ");
        sb.append("username=").append(quote(user));
        sb.append(", realm=").append(quote(realm));
        sb.append(", nonce=").append(quote(nonce));
        sb.append(", uri=").append(quote(uri));
        if (algorithm != null) {
            // Echoed as the proxy wrote it, without quotes; left out when the proxy gave no
            // algorithm.
            sb.append(", algorithm=").append(algorithm);
        }
        sb.append(", response=").append(quote(response));
        if (opaque != null) {
            sb.append(", opaque=").append(quote(opaque));
        }
        if (qop != null) {
            // qop and nc go unquoted; cnonce goes quoted.
            sb.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=").append(quote(cnonce));
        }
        return sb.toString();
    }

    private static String hash(String algorithm, byte[] data) {
        try {
            // MD5 and SHA-256 are required on every Java platform, so the catch is not expected to
            // run.
            return hex(MessageDigest.getInstance(algorithm).digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new DerException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Two lower-case digits per byte, high half first; the masks drop the sign, so (byte)
            // 0xAB gives "ab".
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        }
        return sb.toString();
    }

    private static String quote(String s) {
        // Backslashes are doubled first, so those added before quotes are not doubled again; a"b
        // becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String valueOr(String s, String dflt) {
        return s == null ? dflt : s;
    }

    private static void skip(String s, int[] pos, String chars) {
        while (pos[0] < s.length() && chars.indexOf(s.charAt(pos[0])) >= 0) {
            pos[0]++;
        }
    }

    private static String readToken(String s, int[] pos) {
        int start = pos[0];
        // A token ends at any HTTP separator or whitespace, so it may be empty.
        while (pos[0] < s.length() && "()<>@,;:\\\"/[]?={} \t".indexOf(s.charAt(pos[0])) < 0) {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }

    /** Reads a token or a quoted string (with backslash escapes) at pos. */
    private static String readValue(String s, int[] pos) {
        if (pos[0] < s.length() && s.charAt(pos[0]) == '"') {
            StringBuilder sb = new StringBuilder();
            pos[0]++;
            while (pos[0] < s.length() && s.charAt(pos[0]) != '"') {
                char ch = s.charAt(pos[0]++);
                if (ch == '\\' && pos[0] < s.length()) {
                    ch = s.charAt(pos[0]++);
                }
                sb.append(ch);
            }
            // Steps over the closing quote; on an unclosed string pos ends one past the end, which
            // the callers' bounds checks accept.
            pos[0]++;
            return sb.toString();
        }
        int start = pos[0];
        // An unquoted value runs to the next comma, space or tab.
        while (pos[0] < s.length() && s.charAt(pos[0]) != ',' && s.charAt(pos[0]) != ' ' && s.charAt(pos[0]) != '\t') {
            pos[0]++;
        }
        return s.substring(start, pos[0]);
    }
}
