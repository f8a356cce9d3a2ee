package ZalriVia;

import org.bouncycastle.crypto.digests.MD4Digest;

/**
 * MD4 (RFC 1320), which the JDK lacks, run by BouncyCastle: MS-CHAP hashes the password with it.
 */
class Md4Digest extends MessageDigest {

    private final MD4Digest digest = new MD4Digest();

    Md4Digest() {
        // In bits: 128 bits are the 16 bytes that digest() returns.
        hashSize = 128;
    }

    @Override
    public void reset() {
        digest.reset();
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    @Override
    protected byte[] digest() {
        byte[] hash = new byte[16];
        // BouncyCastle's doFinal also resets the digest for the next message.
        digest.doFinal(hash, 0);
        return hash;
    }
}
