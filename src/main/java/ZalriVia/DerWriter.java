package ZalriVia;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * DER output buffer (ITU-T X.690 §10): elements are written one after the other, and {@link #wrap} turns what was
 * written so far into the content of an enclosing element. Asn1Writer, Encoder, EncodeBuffer, BerWriter and
 * ValueWriter are the same buffer under the names other codecs use.
 */
class DerWriter {

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** Appends octets that are already encoded. */
    public void write(byte[] encoded) {
        out.write(encoded, 0, encoded.length);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /** Replaces the buffer by one element with the given identifier octet whose content is the buffer. */
    public void wrap(int tag) {
        byte[] inner = out.toByteArray();
        // The content is copied out before reset; without the copy it would be lost.
        out.reset();
        // For example, two INTEGERs followed by wrap(0x30) become one SEQUENCE holding both.
        writeElement(tag, inner);
    }

    /** Appends one element: identifier octet, definite length in the shortest form, content. */
    public void writeElement(int tag, byte[] content) {
        out.write(tag);
        int length = content.length;
        // Short form: a length under 128 is one octet. For example, 127 is 7F.
        if (length < 0x80) {
            out.write(length);
        } else {
            // The count of length octets. For example, 300 gives 82 01 2C.
            int n = length > 0xffffff ? 4 : length > 0xffff ? 3 : length > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                // write(int) keeps only the low 8 bits of the shifted length.
                out.write(length >>> (8 * i));
            }
        }
        write(content);
    }

    /** Appends an element with no content, such as NULL (05 00). */
    public void writeEmpty(int tag) {
        writeElement(tag, new byte[0]);
    }

    /** Appends an INTEGER; the name only labels the field for the reader of the calling code. */
    public void writeField(String name, int value) {
        // Tag 2 is INTEGER. toByteArray gives the minimal two's-complement form. For example, 128
        // gives 00 80 and -1 gives FF.
        writeElement(2, BigInteger.valueOf(value).toByteArray());
    }
}
