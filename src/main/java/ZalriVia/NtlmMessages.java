package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * The NTLM messages of MS-NLMP for {@link KerberosAuthenticator}: the Type 1 NEGOTIATE_MESSAGE, the
 * reading of the server's Type 2 CHALLENGE_MESSAGE and the Type 3 AUTHENTICATE_MESSAGE with an
 * NTLMv2 or NTLMv1 response. Connection-oriented, without session security (no key exchange, no MIC).
 */
final class NtlmMessages {

    static final int NEGOTIATE_UNICODE = 0x00000001;
    static final int NEGOTIATE_OEM = 0x00000002;
    static final int REQUEST_TARGET = 0x00000004;
    static final int NEGOTIATE_NTLM = 0x00000200;
    static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    static final int NEGOTIATE_TARGET_INFO = 0x00800000;
    static final int NEGOTIATE_128 = 0x20000000;
    static final int NEGOTIATE_56 = 0x80000000;

    private static final int AV_EOL = 0;
    private static final int AV_TIMESTAMP = 7;
    private static final int AV_CHANNEL_BINDINGS = 10;

    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};

    /**
     * UTF-16LE writes no byte order mark, as NTLM strings need.
     */
    private static final Charset UNICODE = Charset.forName("UTF-16LE");

    private static final Charset OEM = Charset.forName("ISO-8859-1");

    private static final SecureRandom random = new SecureRandom();

    private NtlmMessages() {
    }

    /**
     * Builds the Type 1 message. Extended session security is asked for only with NTLMv2, so that an
     * NTLMv1 answer stays a plain DES response.
     */
    static byte[] negotiate(boolean ntlmV2) {
        // Both Unicode and OEM are offered; the server's Type 2 flags pick one.
        int flags = NEGOTIATE_UNICODE | NEGOTIATE_OEM | REQUEST_TARGET | NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN
            | NEGOTIATE_128 | NEGOTIATE_56;
        if (ntlmV2) {
            flags |= NEGOTIATE_EXTENDED_SESSIONSECURITY;
        }
        // Signature (8), message type 1 (4), flags (4), then empty domain and workstation buffers:
        // 32 bytes.
        byte[] msg = new byte[32];
        System.arraycopy(SIGNATURE, 0, msg, 0, 8);
        putInt(msg, 8, 1);
        putInt(msg, 12, flags);
        // Domain and workstation fields (16..31) stay empty: no names are supplied.
        return msg;
    }

    /**
     * Builds the Type 3 message answering the Type 2 message {@code challenge}.
     *
     * @param bindingHash the 16-byte MD5 of the channel bindings, sent as MsvAvChannelBindings (NTLMv2
     *     only), or null
     */
    static byte[] authenticate(byte[] challenge, String user, String domain, String password, boolean ntlmV2,
        boolean noLmResponse, byte[] bindingHash) {
        // Needs the 32 bytes up to the server challenge, the signature and message type 2.
        if (challenge.length < 32 || !Arrays.equals(Arrays.copyOf(challenge, 8), SIGNATURE) || getInt(challenge, 8) != 2) {
            throw new DerException(0, "Not an NTLM challenge message.");
        }
        // Flags at 20, the 8-byte server challenge at 24; the target info buffer header at 40
        // needs the message to reach 48.
        int serverFlags = getInt(challenge, 20);
        byte[] serverChallenge = Arrays.copyOfRange(challenge, 24, 32);
        byte[] targetInfo = new byte[0];
        if ((serverFlags & NEGOTIATE_TARGET_INFO) != 0 && challenge.length >= 48) {
            targetInfo = field(challenge, 40);
        }
        boolean unicode = (serverFlags & NEGOTIATE_UNICODE) != 0;
        // Only flags the server set are echoed; the character set follows the server's Unicode
        // flag.
        int flags = serverFlags & (NEGOTIATE_NTLM | NEGOTIATE_ALWAYS_SIGN | NEGOTIATE_EXTENDED_SESSIONSECURITY
            | NEGOTIATE_TARGET_INFO | REQUEST_TARGET | NEGOTIATE_128 | NEGOTIATE_56);
        flags |= unicode ? NEGOTIATE_UNICODE : NEGOTIATE_OEM;

        byte[] lm;
        byte[] nt;
        if (ntlmV2) {
            // A fresh random client challenge, so two answers to one server challenge differ.
            byte[] clientChallenge = new byte[8];
            random.nextBytes(clientChallenge);
            // The server's MsvAvTimestamp is used when present; only without one is the local
            // clock taken.
            byte[] timestamp = avValue(targetInfo, AV_TIMESTAMP);
            if (timestamp == null) {
                timestamp = new byte[8];
                // FILETIME counts 100 ns units from 11644473600000 ms before the Unix epoch;
                // ×10000 turns ms into 100 ns.
                putLong(timestamp, 0, (System.currentTimeMillis() + 11644473600000L) * 10000L);
            }
            byte[] key = ntowfV2(password, user, domain);
            // Blob: version 1,1, six zero bytes, timestamp, client challenge, 4 zero bytes, the AV
            // pairs, 4 zero bytes.
            byte[] temp = concat(new byte[] {1, 1, 0, 0, 0, 0, 0, 0}, timestamp, clientChallenge, new byte[4],
                clientTargetInfo(targetInfo, bindingHash), new byte[4]);
            // NTProofStr is HMAC-MD5 over server challenge and blob; the NT response is the
            // 16-byte proof followed by the blob.
            byte[] proof = hmacMd5(key, concat(serverChallenge, temp));
            nt = concat(proof, temp);
            // MS-NLMP 3.1.5.1.2: with a server timestamp the LMv2 response is not sent.
            if (noLmResponse || avValue(targetInfo, AV_TIMESTAMP) != null) {
                lm = new byte[0];
            } else {
                lm = concat(hmacMd5(key, concat(serverChallenge, clientChallenge)), clientChallenge);
            }
        } else {
            // NTLMv1: 24-byte DESL responses to the server challenge.
            nt = desl(ntowfV1(password), serverChallenge);
            lm = noLmResponse ? new byte[0] : desl(lmowfV1(password), serverChallenge);
        }

        Charset cs = unicode ? UNICODE : OEM;
        byte[] domainBytes = domain.getBytes(cs);
        byte[] userBytes = user.getBytes(cs);
        byte[] workstation = new byte[0];
        // A 64-byte header, then the payload in the order domain, user, workstation, LM, NT; the
        // session key buffer at 52 stays empty.
        byte[] msg = new byte[64 + domainBytes.length + userBytes.length + lm.length + nt.length];
        System.arraycopy(SIGNATURE, 0, msg, 0, 8);
        putInt(msg, 8, 3);
        int offset = 64;
        offset = putField(msg, 28, domainBytes, offset);
        offset = putField(msg, 36, userBytes, offset);
        offset = putField(msg, 44, workstation, offset);
        // Laid out in payload order, not header order; each offset follows the data before it.
        offset = putField(msg, 12, lm, offset);
        offset = putField(msg, 20, nt, offset);
        putField(msg, 52, new byte[0], offset);
        putInt(msg, 60, flags);
        return msg;
    }

    /** NTOWFv1: MD4 of the UTF-16LE password. */
    static byte[] ntowfV1(String password) {
        byte[] p = password.getBytes(UNICODE);
        MD4Digest md4 = new MD4Digest();
        md4.update(p, 0, p.length);
        byte[] out = new byte[16];
        md4.doFinal(out, 0);
        return out;
    }

    /** NTOWFv2: HMAC-MD5 keyed by NTOWFv1 over the upper-case user name and the domain, UTF-16LE. */
    static byte[] ntowfV2(String password, String user, String domain) {
        // Only the user name is upper-cased, with Locale.ROOT so the default locale cannot change
        // it; the domain is used as given.
        return hmacMd5(ntowfV1(password), (user.toUpperCase(Locale.ROOT) + domain).getBytes(UNICODE));
    }

    static byte[] hmacMd5(byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            return mac.doFinal(data);
        } catch (Exception e) {
            throw new DerException(e);
        }
    }

    /** The server's AV pairs without the end marker, then the channel bindings if any, then MsvAvEOL. */
    private static byte[] clientTargetInfo(byte[] targetInfo, byte[] bindingHash) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i + 4 <= targetInfo.length) {
            int id = getShort(targetInfo, i);
            int len = getShort(targetInfo, i + 2);
            // Stops at MsvAvEOL or at a pair running past the data; anything after it is dropped.
            if (id == AV_EOL || i + 4 + len > targetInfo.length) {
                break;
            }
            // The server's channel bindings pair is dropped, so only the caller's value is sent.
            if (id != AV_CHANNEL_BINDINGS) {
                out.write(targetInfo, i, 4 + len);
            }
            i += 4 + len;
        }
        if (bindingHash != null) {
            byte[] head = new byte[4];
            putShort(head, 0, AV_CHANNEL_BINDINGS);
            putShort(head, 2, bindingHash.length);
            out.write(head, 0, 4);
            out.write(bindingHash, 0, bindingHash.length);
        }
        // MsvAvEOL: id 0, length 0.
        out.write(new byte[4], 0, 4);
        return out.toByteArray();
    }

    private static byte[] avValue(byte[] targetInfo, int wanted) {
        int i = 0;
        while (i + 4 <= targetInfo.length) {
            int id = getShort(targetInfo, i);
            int len = getShort(targetInfo, i + 2);
            if (id == AV_EOL || i + 4 + len > targetInfo.length) {
                return null;
            }
            if (id == wanted) {
                return Arrays.copyOfRange(targetInfo, i + 4, i + 4 + len);
            }
            i += 4 + len;
        }
        return null;
    }

    /** LMOWFv1: DES of "KGS!@#$%" under the two halves of the upper-case OEM password (14 bytes). */
    private static byte[] lmowfV1(String password) {
        // Cut or zero-padded to 14 bytes; characters after the 14th are ignored.
        byte[] p = Arrays.copyOf(password.toUpperCase(Locale.ROOT).getBytes(OEM), 14);
        byte[] magic = "KGS!@#$%".getBytes(OEM);
        return concat(des(Arrays.copyOfRange(p, 0, 7), magic), des(Arrays.copyOfRange(p, 7, 14), magic));
    }

    /** DESL: the 8-byte data encrypted under the three 7-byte parts of the 16-byte key (zero padded to 21). */
    private static byte[] desl(byte[] key16, byte[] data) {
        // 16 key bytes and 5 zero bytes make three 7-byte DES keys and 24 bytes of output.
        byte[] k = Arrays.copyOf(key16, 21);
        return concat(des(Arrays.copyOfRange(k, 0, 7), data), des(Arrays.copyOfRange(k, 7, 14), data),
            des(Arrays.copyOfRange(k, 14, 21), data));
    }

    /** DES-ECB of one block under a 7-byte key spread over 8 bytes (parity bits are ignored by DES). */
    private static byte[] des(byte[] k7, byte[] block) {
        byte[] k = new byte[8];
        k[0] = k7[0];
        for (int i = 1; i < 7; i++) {
            // Key bits fill the top 7 bits of each byte; the low bit is the parity bit DES
            // ignores.
            k[i] = (byte) (((k7[i - 1] & 0xFF) << (8 - i)) | ((k7[i] & 0xFF) >>> i));
        }
        k[7] = (byte) (k7[6] << 1);
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new DerException(e);
        }
    }

    /** MD5 over the data, as used for the channel bindings hash. */
    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new DerException(e);
        }
    }

    private static byte[] field(byte[] msg, int at) {
        int len = getShort(msg, at);
        int off = getInt(msg, at + 4);
        // Offset and length come from the server; data past the end of the message is rejected.
        if (off < 0 || off + len > msg.length) {
            throw new DerException(0, "Bad NTLM challenge message.");
        }
        return Arrays.copyOfRange(msg, off, off + len);
    }

    /** Writes a security buffer (length, max length, offset) at {@code at} and the data at {@code offset}. */
    private static int putField(byte[] msg, int at, byte[] data, int offset) {
        putShort(msg, at, data.length);
        putShort(msg, at + 2, data.length);
        putInt(msg, at + 4, offset);
        System.arraycopy(data, 0, msg, offset, data.length);
        return offset + data.length;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static int getShort(byte[] b, int i) {
        // All NTLM integers are little-endian.
        return (b[i] & 0xFF) | ((b[i + 1] & 0xFF) << 8);
    }

    private static int getInt(byte[] b, int i) {
        return getShort(b, i) | (getShort(b, i + 2) << 16);
    }

    private static void putShort(byte[] b, int i, int v) {
        b[i] = (byte) v;
        b[i + 1] = (byte) (v >>> 8);
    }

    private static void putInt(byte[] b, int i, int v) {
        putShort(b, i, v);
        putShort(b, i + 2, v >>> 16);
    }

    private static void putLong(byte[] b, int i, long v) {
        putInt(b, i, (int) v);
        putInt(b, i + 4, (int) (v >>> 32));
    }
}
