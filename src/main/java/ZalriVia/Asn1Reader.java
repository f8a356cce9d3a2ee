package ZalriVia;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Sequential reader of DER elements (definite lengths only), as key files are written: {@link #open} enters a
 * constructed element, and each read takes the next element inside it.
 */
class Asn1Reader {

    private final byte[] data;
    private int pos;
    private int end;
    private int lastTag = -1;

    Asn1Reader(byte[] data) {
        this.data = data;
        this.end = data.length;
    }

    /** Enters the constructed element at the current position: later reads walk its children. */
    void open() {
        // readBytes moves pos past the whole element. end then becomes that point and pos goes
        // back to the first child: for 30 03 02 01 00 at 0, end = 5 and pos = 2.
        byte[] inner = readBytes();
        // On this error pos has already moved past the element.
        if ((lastTag & 0x20) == 0) {
            throw new AsnException(450, "Error decoding: constructed element expected.");
        }
        // The outer end is not saved, so once the element is opened, reads past its end fail
        // instead of resuming outside it.
        end = pos;
        pos = end - inner.length;
    }

    /** Reads an INTEGER, such as the version that starts a key structure. */
    int readVersion() {
        byte[] value = readBytes();
        // At most 4 octets fit an int. BigInteger reads two's complement, so a leading 0x80 bit
        // gives a negative version.
        if (lastTag != 2 || value.length == 0 || value.length > 4) {
            throw new AsnException(451, "Error decoding: version INTEGER expected.");
        }
        return new BigInteger(value).intValue();
    }

    /** Reads the next element and returns its content octets; {@link #lastTag} gives its identifier octet. */
    byte[] readBytes() {
        if (pos >= end) {
            throw new AsnException(452, "Error decoding: no more elements.");
        }
        int p = Asn1Element.identifierEnd(data, pos);
        // Bounds are checked against end, not the data length, so a child can never run past its
        // parent.
        if (p >= end) {
            throw new AsnException(440, "Error decoding: truncated element.");
        }
        int length = Asn1Element.readLength(data, p);
        if (length < 0) {
            throw new AsnException(453, "Error decoding: indefinite length in DER data.");
        }
        p += Asn1Element.lengthOctets(data, p);
        if (length > end - p) {
            throw new AsnException(440, "Error decoding: truncated element.");
        }
        lastTag = data[pos] & 0xff;
        pos = p + length;
        return Arrays.copyOfRange(data, p, pos);
    }

    /** Skips the next element. */
    void skip() {
        readBytes();
    }

    boolean hasMore() {
        return pos < end;
    }

    /** Identifier octet of the element last read. */
    int lastTag() {
        return lastTag;
    }
}
