package standin;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * Part of the Excel Services stand-in (see README): the server side of an NTLM sign-in. It makes
 * the challenge (type 2) message and checks the client's authenticate (type 3) message, NTLMv2 or
 * NTLMv1, against the password it knows.
 */
class NtlmCheck {

    private static final byte[] SIGNATURE = "NTLMSSP\0".getBytes(StandardCharsets.US_ASCII);
    static final String DOMAIN = "STANDIN";

    final byte[] serverChallenge = new byte[8];

    NtlmCheck() {
        new SecureRandom().nextBytes(serverChallenge);
    }

    /** The type of an NTLM message: 1, 2 or 3; 0 when it is not one. */
    static int type(byte[] m) {
        return m.length >= 12 && Arrays.equals(Arrays.copyOf(m, 8), SIGNATURE) ? m[8] & 0xff : 0;
    }

    /** The challenge message, with the domain as target name and in the target info. */
    byte[] challenge() {
        byte[] domain = DOMAIN.getBytes(StandardCharsets.UTF_16LE);
        byte[] info = new byte[4 + domain.length + 4];
        info[0] = 2;
        info[2] = (byte) domain.length;
        System.arraycopy(domain, 0, info, 4, domain.length);
        byte[] m = new byte[48 + domain.length + info.length];
        System.arraycopy(SIGNATURE, 0, m, 0, 8);
        m[8] = 2;
        buffer(m, 12, domain.length, 48);
        int flags = 0x00000001 | 0x00000004 | 0x00000200 | 0x00008000 | 0x00010000 | 0x00800000;
        for (int i = 0; i < 4; i++) {
            m[20 + i] = (byte) (flags >>> (8 * i));
        }
        System.arraycopy(serverChallenge, 0, m, 24, 8);
        buffer(m, 40, info.length, 48 + domain.length);
        System.arraycopy(domain, 0, m, 48, domain.length);
        System.arraycopy(info, 0, m, 48 + domain.length, info.length);
        return m;
    }

    private static void buffer(byte[] m, int at, int length, int offset) {
        m[at] = (byte) length;
        m[at + 1] = (byte) (length >> 8);
        m[at + 2] = (byte) length;
        m[at + 3] = (byte) (length >> 8);
        m[at + 4] = (byte) offset;
        m[at + 5] = (byte) (offset >> 8);
    }

    private static byte[] field(byte[] m, int at) {
        int length = (m[at] & 0xff) | (m[at + 1] & 0xff) << 8;
        int offset = (m[at + 4] & 0xff) | (m[at + 5] & 0xff) << 8 | (m[at + 6] & 0xff) << 16;
        return Arrays.copyOfRange(m, offset, offset + length);
    }

    /** The user name an authenticate message carries. */
    static String user(byte[] m) {
        return new String(field(m, 36), StandardCharsets.UTF_16LE);
    }

    /** True when the authenticate message answers this challenge with the password of user. */
    boolean verify(byte[] m, String user, String password) throws Exception {
        String domain = new String(field(m, 28), StandardCharsets.UTF_16LE);
        byte[] nt = field(m, 20);
        if (!user(m).equalsIgnoreCase(user)) {
            return false;
        }
        byte[] ntHash = md4(password.getBytes(StandardCharsets.UTF_16LE));
        if (nt.length == 24) {
            return Arrays.equals(nt, desl(ntHash, serverChallenge));
        }
        byte[] key = hmac(ntHash, (user(m).toUpperCase() + domain).getBytes(StandardCharsets.UTF_16LE));
        byte[] blob = Arrays.copyOfRange(nt, 16, nt.length);
        byte[] proof = hmac(key, concat(serverChallenge, blob));
        return Arrays.equals(proof, Arrays.copyOf(nt, 16));
    }

    private static byte[] md4(byte[] data) {
        MD4Digest d = new MD4Digest();
        d.update(data, 0, data.length);
        byte[] out = new byte[16];
        d.doFinal(out, 0);
        return out;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws Exception {
        Mac mac = Mac.getInstance("HmacMD5");
        mac.init(new SecretKeySpec(key, "HmacMD5"));
        return mac.doFinal(data);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** DES of the challenge under the three 7-byte thirds of the zero-padded hash. */
    private static byte[] desl(byte[] hash, byte[] challenge) throws Exception {
        byte[] k = Arrays.copyOf(hash, 21);
        byte[] out = new byte[24];
        for (int i = 0; i < 3; i++) {
            byte[] h = Arrays.copyOfRange(k, i * 7, i * 7 + 7);
            byte[] key = new byte[8];
            key[0] = h[0];
            for (int b = 1; b < 7; b++) {
                key[b] = (byte) (h[b - 1] << (8 - b) | (h[b] & 0xff) >>> b);
            }
            key[7] = (byte) (h[6] << 1);
            Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
            des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            System.arraycopy(des.doFinal(challenge), 0, out, i * 8, 8);
        }
        return out;
    }
}
