package ZalriVia;

import java.nio.charset.Charset;

/**
 * An OpenPGP signature subpacket (RFC 4880 §5.2.3.1): length, type octet (bit 7 = critical), then a body that the
 * subclass encodes and decodes through {@link #encode} and {@link #decode}.
 */
abstract class SignatureSubpacket {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Text built by toString. */
    protected PacketText text = new PacketText();

    private int type;
    private boolean critical;
    private byte[] body;
    private int readPosition;
    /**
     * Starts true so a subpacket built in code, which has no body, is never decoded; only parse
     * sets it false.
     */
    private boolean decoded = true;

    /** Sets the subpacket type and whether it is critical. */
    protected void initialize(int type, boolean critical) {
        this.type = type;
        this.critical = critical;
    }

    public int getType() {
        return type;
    }

    public boolean isCritical() {
        return critical;
    }

    /** Decodes the body read by parse, once, before a field is read. */
    protected void decodeOnce() {
        if (decoded) {
            return;
        }
        // Set before decode runs, so a field read inside decode that calls back here returns at
        // once instead of decoding again.
        decoded = true;
        readPosition = 0;
        decode();
        // Decode must use every octet of the body; octets left over are error 104.
        if (readPosition != body.length) {
            throw new PacketException(104, PacketUtils.getErrorMessage(104));
        }
    }

    /** Writes the fields of the body. */
    protected abstract void encode(ByteBuffer2 buffer) throws PacketException;

    /** Reads the fields of the body with readInt and readString. */
    protected abstract void decode() throws PacketException;

    /** Writes value as nBytes big-endian octets. */
    protected void writeInt(ByteBuffer2 buffer, int value, int nBytes) {
        byte[] b = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            // Keeps the low nBytes octets, high first: value 0x1234 with nBytes 2 gives 0x12,
            // 0x34, and with nBytes 1 gives only 0x34.
            b[i] = (byte) (value >>> (8 * (nBytes - 1 - i)));
        }
        buffer.append(b, nBytes);
    }

    /** Writes s as UTF-8. */
    protected void writeString(ByteBuffer2 buffer, String s) {
        byte[] b = s.getBytes(UTF8);
        buffer.append(b, b.length);
    }

    /** Reads an nBytes big-endian unsigned value from the body. */
    protected int readInt(int nBytes) {
        need(nBytes);
        int value = 0;
        for (int i = 0; i < nBytes; i++) {
            // With nBytes 4, a first octet of 0x80 or more gives a negative int.
            value = (value << 8) | (body[readPosition++] & 0xff);
        }
        return value;
    }

    /** Reads length octets of the body (UTF-8 text) into target. */
    protected void readString(ByteBuffer2 target, int length) {
        need(length);
        target.append(body, readPosition, length);
        readPosition += length;
    }

    private void need(int n) {
        if (readPosition + n > body.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
    }

    /** Returns the whole subpacket: length, type octet and body. */
    public byte[] toByteArray() {
        decodeOnce();
        ByteBuffer2 content = new ByteBuffer2();
        encode(content);
        ByteBuffer2 out = new ByteBuffer2();
        // The length counts the type octet as well as the body.
        int n = content.length() + 1;
        if (n < 192) {
            writeInt(out, n, 1);
        } else if (n < 8384) {
            // Two-octet form for 192 to 8383: n = 500 gives 308, so the octets are 193 and 52.
            writeInt(out, ((n - 192) >> 8) + 192, 1);
            writeInt(out, (n - 192) & 0xff, 1);
        } else {
            writeInt(out, 0xff, 1);
            // Five-octet form: 0xff, then the length as four big-endian octets.
            writeInt(out, n, 4);
        }
        // The type must fit in 7 bits, since bit 7 carries the critical flag.
        writeInt(out, (critical ? 0x80 : 0) | type, 1);
        out.append(content.getBytes(), content.length());
        return out.getBytes();
    }

    /**
     * Reads the subpacket at offset, which must have this subpacket's type, and decodes its body.
     *
     * @return the position after the subpacket
     */
    public int parse(byte[] data, int offset) {
        int p = offset;
        int n = octet(data, p++);
        // 255 starts a four-octet length and 192 to 254 a two-octet one; 193 then 52 gives ((193 -
        // 192) << 8) + 52 + 192 = 500.
        if (n >= 255) {
            n = (octet(data, p) << 24) | (octet(data, p + 1) << 16) | (octet(data, p + 2) << 8) | octet(data, p + 3);
            p += 4;
        } else if (n >= 192) {
            n = ((n - 192) << 8) + octet(data, p++) + 192;
        }
        // A length of 0 leaves no room for the type octet, and a length past the end of data means
        // the subpacket is cut short.
        if (n < 1 || p + n > data.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
        int typeOctet = data[p] & 0xff;
        // Only the low 7 bits are compared, so a critical subpacket of the right type is accepted.
        if ((typeOctet & 0x7f) != type) {
            throw new PacketException(103, PacketUtils.getErrorMessage(103) + " Expected " + type + ", found "
                    + (typeOctet & 0x7f) + ".");
        }
        critical = (typeOctet & 0x80) != 0;
        body = new byte[n - 1];
        System.arraycopy(data, p + 1, body, 0, n - 1);
        decoded = false;
        // The body is decoded here, so a malformed body fails in parse rather than at a later
        // read.
        decodeOnce();
        return p + n;
    }

    private static int octet(byte[] data, int p) {
        if (p >= data.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
        return data[p] & 0xff;
    }

    /** Describes the subpacket type; subclasses append their fields. */
    @Override
    public String toString() {
        text = new PacketText();
        text.append("\t\tType: ");
        text.append(type);
        text.append(", ");
        text.append(PacketUtils.getSubpacketTypeName(type));
        text.append(critical ? " (critical)" : "");
        return text.getText();
    }
}
