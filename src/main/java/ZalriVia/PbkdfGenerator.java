package ZalriVia;

/**
 * A PKCS-12 derivation algorithm generator.
 *
 */
public class PbkdfGenerator {

    private String algorithm = "MD5";
    private String password = "";
    private byte[] salt = new byte[0];

    public PbkdfGenerator() {
    }

    public void setAlgorithm(String name) {
        this.algorithm = name;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public void setSalt(byte[] input) {
        this.salt = input;
    }

    /**
     * The three derivations differ only in the diversifier, filled with 1, 2 or 3 (derive sizes it to one hash block).
     */
    public byte[] deriveKeyA(int iterations, int keyBytes) throws Exception {
        byte[] d = new byte[64];
        for (int i = 0; i < 64; i++) {
            d[i] = 0x01;
        }
        return this.derive(iterations, d, keyBytes);
    }

    public byte[] deriveKeyB(int iterations, int keyBytes) throws Exception {
        byte[] d = new byte[64];
        for (int i = 0; i < 64; i++) {
            d[i] = 0x02;
        }
        return this.derive(iterations, d, keyBytes);
    }

    public byte[] deriveKeyC(int iterations, int keyBytes) throws Exception {
        byte[] d = new byte[64];
        for (int i = 0; i < 64; i++) {
            d[i] = 0x03;
        }
        return this.derive(iterations, d, keyBytes);
    }

    private byte[] derive(int iterations, byte[] diversifier, int keyBytes) throws Exception {
        DigestFactory digest = DigestFactory.create(this.algorithm);
        // Divides the digest size by 8, so u is in bytes when the size is reported in bits.
        int u = digest.getDigestSize() / 8;
        // v is the hash's block size (RFC 7292 B.2): 128 bytes for SHA-384 and SHA-512, 64 for the shorter hashes.
        int v = u > 32 ? 128 : 64;
        if (diversifier.length != v) {
            byte[] id = new byte[v];
            java.util.Arrays.fill(id, diversifier[0]);
            diversifier = id;
        }
        byte[] s = null;
        if (this.salt == null || this.salt.length == 0) {
            s = Bytes.EMPTY;
        } else {
            // Salt is repeated to fill a multiple of v bytes, for example with v = 64, 20 bytes become
            // 64 and 70 become 128.
            s = new byte[v * (int) Math.ceil(((double) this.salt.length) / v)];
            for (int i = 0; i < s.length; i++) {
                s[i] = this.salt[i % this.salt.length];
            }
        }
            
        byte[] p = null;
        byte[] pw = this.passwordBytes();
        if (pw == null || pw.length == 0) {
            p = Bytes.EMPTY;
        } else {
            p = new byte[v * (int) Math.ceil(((double) pw.length) / v)];
            for (int i = 0; i < p.length; i++) {
                p[i] = pw[i % pw.length];
            }
        }

        ByteArrays ba = new ByteArrays();
        ba.append(s, s.length);
        ba.append(p, p.length);
        byte[] iPadded = ba.toArray();

        int c, i;
        // Number of digest blocks needed, for example 24 key bytes with a 16-byte digest gives 2.
        int n = (int) Math.ceil((double) keyBytes / u);
        byte[] a = Bytes.EMPTY;
        for (int j = 0; j < n; j++) {
            digest.reset();
            digest.transformBlock(diversifier, 0, diversifier.length, diversifier, 0);
            digest.update(iPadded, 0, iPadded.length);
            byte[] ai = DigestUtil.finish(digest);

            for (i = 1; i < iterations; i++) {
                digest.reset();
                ai = digest.digest(ai);
            }

            byte[] b = new byte[v];
            for (i = 0; i < b.length; i++) {
                b[i] = ai[i % ai.length];
            }

            // Adds b plus 1 to each v-byte block of the input, big-endian, dropping the final
            // carry, so the next block's hash input changes.
            for (i = 0; i < iPadded.length / v; i++) {
                c = 1;
                for (int k = v - 1; k >= 0; k--) {
                    c += (iPadded[(i * v) + k] & 0xff) + (b[k] & 0xff);
                    iPadded[(i * v) + k] = (byte) c;
                    c = c >> 8;
                }
            }

            // The new block is appended to the accumulated output.
            byte[] prev = a;
            a = new byte[prev.length + ai.length];
            System.arraycopy(prev, 0, a, 0, prev.length);
            System.arraycopy(ai, 0, a, prev.length, ai.length);
        }
        ba = new ByteArrays();
        ba.append(a, a.length);
        // Truncates the concatenated blocks to keyBytes.
        return CodecUtils.extract(ba.toArray(), 0, keyBytes);
    }

    private byte[] passwordBytes() throws Exception {
        byte[] bytes = null;
        if (this.password.length() == 0) {
            bytes = Bytes.EMPTY;
        } else {
            // UTF-16BE with two trailing zero bytes: "ab" becomes 6 bytes, ending 00 00.
            bytes = new byte[(this.password.length() + 1) * 2];
            byte[] b = this.password.getBytes("UTF-16BE");
            System.arraycopy(b, 0, bytes, 0, b.length);
        }
        return bytes;
    }
}
