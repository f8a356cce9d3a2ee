/*
 * Decodes a one-pass signature packet and a notation subpacket from data.gpg, re-encodes both byte
 * for byte, and has gpg list a file built with our encodings. That file is assembled by hand from
 * data.gpg: our one-pass packet replaces the original one. Our notation is put at the front of the
 * signature's unhashed area, with the packet length and the area length raised to match.
 * notationOffset walks the hashed subpackets to find the notation, and the error cases check the
 * PacketException codes for bad input. The gpg test is skipped where gpg is not installed.
 */
package ZalriVia;

import static ZalriVia.Fixtures.hex;
import static ZalriVia.Fixtures.resource;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenPGP one-pass signature packets and notation subpackets: a message gpg signed (with --sig-notation) decodes,
 * and gpg --list-packets reads what we encode.
 */
class OpenPgpPacketTest {

    /** data.gpg: one-pass signature at 0 (15 bytes), literal data at 15, signature packet at 37 (3-byte header). */
    private static final int SIGNATURE = 37;

    @TempDir
    File dir;

    @Test
    void decodesWhatGpgWrote() throws Exception {
        byte[] message = resource("data.gpg");
        OnePassSignaturePacket onePass = new OnePassSignaturePacket();
        // parse returns the offset just past the packet, 15 here, which is where the literal data
        // packet starts.
        assertEquals(15, onePass.parse(message, 0));
        assertEquals(3, onePass.getVersion());
        assertEquals(0, onePass.getSignatureType());
        assertEquals(10, onePass.getHashAlgorithm());
        assertEquals(1, onePass.getPublicKeyAlgorithm());
        assertArrayEquals(hex("DB1153027F337BF1"), onePass.getKeyId());
        assertFalse(onePass.isNested());
        // Re-encoding reproduces the original 15 bytes exactly.
        assertArrayEquals(Arrays.copyOf(message, 15), onePass.toByteArray());
        assertTrue(onePass.toString().contains("Hash Algorithm: SHA512\r\n\tPublic-key Algorithm: RSA (Encrypt or Sign)"
                + "\r\n\tKeyId: DB1153027F337BF1\r\n\tNested: False"));

        int at = notationOffset(message);
        FlagsNameValue notation = new FlagsNameValue();
        // The subpacket is 38 bytes: a length byte, the type byte, 4 flag bytes, two 2-byte
        // lengths, the 19-byte name and the 9-byte value, 1 + 1 + 4 + 4 + 19 + 9.
        assertEquals(at + 38, notation.parse(message, at));
        // Only the top flag bit is set, the human-readable flag of RFC 4880.
        assertEquals(0x80000000, notation.getFlags());
        assertEquals("purpose@example.org", notation.getName());
        assertEquals("unit test", notation.getValue());
        assertArrayEquals(Arrays.copyOfRange(message, at, at + 38), notation.toByteArray());
    }

    @Test
    void gpgReadsWhatWeWrote() throws Exception {
        Assumptions.assumeTrue(Fixtures.available("gpg", "--version"), "gpg is not installed");
        byte[] message = resource("data.gpg");
        OnePassSignaturePacket onePass = new OnePassSignaturePacket();
        onePass.setSignatureType(1);
        onePass.setHashAlgorithm(8);
        // Copies from offset 1 of the 9-byte array, giving the key id 0123456789ABCDEF that the
        // listing shows.
        onePass.setKeyId(hex("000123456789ABCDEF"), 1);
        onePass.setNested(true);

        // Our encoding of gpg's notation goes into the signature's unhashed area, which the signature does not cover.
        int at = notationOffset(message);
        FlagsNameValue notation = new FlagsNameValue();
        notation.parse(message, at);
        byte[] ours = notation.toByteArray();
        // body is the first byte after the signature's 3-byte header. The hashed area length sits
        // at body+4 and body+5 and the hashed subpackets start at body+6, so unhashed is the
        // offset of the two-byte unhashed length.
        int body = SIGNATURE + 3;
        int unhashed = body + 6 + (message[body + 4] << 8 | message[body + 5] & 0xff);
        int unhashedLength = (message[unhashed] & 0xff) << 8 | (message[unhashed + 1] & 0xff);
        // The body length is the two bytes after the packet's tag byte.
        int bodyLength = (message[SIGNATURE + 1] & 0xff) << 8 | (message[SIGNATURE + 2] & 0xff);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(onePass.toByteArray());
        // Bytes 15 up to SIGNATURE are the literal data packet, copied unchanged.
        out.write(message, 15, SIGNATURE - 15);
        // The packet length and the unhashed length both grow by ours.length (38 here), and each
        // is written back as two bytes.
        int newLength = bodyLength + ours.length;
        // 0x89 is an old-format header for a signature packet (tag 2) with a two-byte length.
        out.write(new byte[] {(byte) 0x89, (byte) (newLength >> 8), (byte) newLength});
        out.write(message, body, unhashed - body);
        out.write(new byte[] {(byte) ((unhashedLength + ours.length) >> 8), (byte) (unhashedLength + ours.length)});
        out.write(ours);
        // The rest follows unchanged: the original unhashed subpackets and everything after them.
        out.write(message, unhashed + 2, message.length - unhashed - 2);
        Files.write(new File(dir, "ours.gpg").toPath(), out.toByteArray());

        String listing = Fixtures.run(dir, "gpg", "--batch", "--list-packets", "ours.gpg");
        assertTrue(listing.contains(":onepass_sig packet: keyid 0123456789ABCDEF\n"
                + "\tversion 3, sigclass 0x01, digest 8, pubkey 1, last=0"), listing);
        assertTrue(listing.contains("\tsubpkt 20 len 36 (notation: purpose@example.org=unit test)"), listing);
    }

    @Test
    void reportsMalformedPackets() throws Exception {
        OnePassSignaturePacket noKey = new OnePassSignaturePacket();
        // Encoding a packet with nothing set fails with 114.
        assertEquals(114, assertThrows(PacketException.class, noKey::toByteArray).getCode());
        assertEquals(108, assertThrows(PacketException.class,
                () -> new OnePassSignaturePacket().parse(hex("900d 04000a01 DB1153027F337BF1 01"), 0)).getCode());
        // The same header followed by fewer bytes than the first input fails with 102, the same
        // code as the cut-short notation subpacket below.
        assertEquals(102, assertThrows(PacketException.class,
                () -> new OnePassSignaturePacket().parse(hex("900d 03000a01 DB11"), 0)).getCode());
        byte[] message = resource("data.gpg");
        // At offset 15 lies the literal data packet, not a one-pass signature, which gives 103.
        assertEquals(103, assertThrows(PacketException.class,
                () -> new OnePassSignaturePacket().parse(message, 15)).getCode());
        assertEquals(102, assertThrows(PacketException.class,
                () -> new FlagsNameValue().parse(hex("0b 14 80000000 0013 0009 7075"), 0)).getCode());
    }

    /** Offset of the notation subpacket in the hashed area of the signature packet. */
    private static int notationOffset(byte[] message) {
        int body = SIGNATURE + 3;
        int p = body + 6;
        // end is one past the last hashed byte: the subpackets start at body+6 and run for the
        // two-byte length read from body+4 and body+5.
        int end = p + (message[body + 4] << 8 | message[body + 5] & 0xff);
        while (p < end) {
            // The byte after the length is the subpacket type; masking with 0x7f drops the
            // critical bit, so type 20, notation data, matches either way.
            if ((message[p + 1] & 0x7f) == 20) {
                return p;
            }
            // The one-octet length counts the type byte and the data, so adding 1 for the length
            // byte itself lands on the next subpacket.
            p += 1 + (message[p] & 0xff);
        }
        throw new AssertionError("no notation subpacket");
    }
}
