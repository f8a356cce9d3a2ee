/*
 * Checks the bytes DataWriter produces for length-encoded integers, fixed-width little-endian
 * numbers, strings in several encodings and a framed packet. It also checks the IOException raised
 * for input that cannot be encoded.
 */
package ZalriVia;

import static ZalriVia.Fixtures.hex;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

/**
 * DataWriter's little-endian values, length-encoded integers and strings (the MySQL client/server forms).
 */
class DataWriterTest {

    @Test
    void writesValuesAndStrings() throws Exception {
        DataWriter w = new DataWriter();
        // The values sit on each side of the length-encoding thresholds. 250 fits in one byte, 251
        // needs the fc prefix and two bytes, 65536 the fd prefix and three bytes, and 16777216 the
        // fe prefix and eight bytes.
        for (long v : new long[] {250, 251, 65535, 65536, 16777215, 16777216}) {
            w.writeVarLong(v);
        }
        assertArrayEquals(hex("fa fcfb00 fcffff fd000001 fdffffff fe0000000100000000"), w.toByteArray());

        w = new DataWriter();
        w.writeNullMarker();
        w.writeShort(0x1234);
        w.writeMedium(0x123456);
        w.writeInt(0x12345678);
        w.writeLong(0x0102030405060708L);
        w.writeFloat(1.0f);
        w.writeDouble(-2.0);
        assertArrayEquals(hex("fb 3412 563412 78563412 0807060504030201 0000803f 00000000000000c0"), w.toByteArray());

        w = new DataWriter();
        w.writeString("é", 65001);
        w.writeStringWithTerminator("ab", 1200);
        w.writeCString("x", 1252);
        w.writeStringWithCharset("é", new CharsetInfo("ISO-8859-1"));
        w.writeTerminatedString("z", null);
        assertArrayEquals(hex("02c3a9 610062000000 78 01e9 7a00"), w.toByteArray());
        // The header is the payload length 14 (3 + 6 + 1 + 2 + 2 bytes) as three little-endian
        // bytes, 0e0000, followed by the byte 5 passed in.
        assertArrayEquals(hex("0e0000 05 02c3a9 610062000000 78 01e9 7a00"), w.toBytesWithHeader((byte) 5));
    }

    @Test
    void refusesWhatItCannotWrite() {
        DataWriter w = new DataWriter();
        // A negative length, an unknown code page number and an unknown charset name are each
        // refused with IOException.
        assertThrows(IOException.class, () -> w.writeVarLong(-1));
        assertThrows(IOException.class, () -> w.writeString("x", 12345));
        assertThrows(IOException.class, () -> w.writeStringWithCharset("x", new CharsetInfo("no-such-charset")));
    }
}
