package ZalriVia;

/**
 * An OpenPGP packet (RFC 4880 §4): header, then a body that the subclass encodes and decodes field by field
 * through {@link #encodeBody} and {@link #decodeBody}. Reads both header formats; writes the old format for tags
 * below 16 (as GnuPG does) and the new format above. A parsed packet keeps its body and writes it back unchanged
 * until a setter marks it modified.
 */
abstract class Packet {

    /** Length of an OpenPGP key ID. */
    static final int KEY_ID_LENGTH = 8;

    /** Text built by toString. */
    protected PacketText description = new PacketText();

    private int tag;
    private byte[] body;
    private int readPosition;
    /**
     * Both start true: a packet built in code has no parsed body, so it is always encoded from its
     * fields.
     */
    private boolean decoded = true;
    private boolean modified = true;

    protected void setTag(int tag) {
        this.tag = tag;
    }

    public int getTag() {
        return tag;
    }

    /** Decodes the body read by parse, once, before a field is read. */
    protected void ensureDecoded() {
        if (decoded) {
            return;
        }
        // Set before decodeBody, so field getters called while decoding do not start decoding
        // again.
        decoded = true;
        readPosition = 0;
        decodeBody();
        // The fields must consume every body octet; leftover octets raise error 104.
        if (readPosition != body.length) {
            throw new PacketException(104, PacketUtils.getErrorMessage(104));
        }
    }

    /** Records that a field changed, so the body is encoded again. */
    protected void markModified() {
        modified = true;
    }

    /** Writes the fields of the body. */
    protected abstract void encodeBody(ByteBuffer2 target) throws PacketException;

    /** Reads the fields of the body with readInt and readBytes. */
    protected abstract void decodeBody() throws PacketException;

    /** Writes value as nBytes big-endian octets. */
    protected void writeInt(ByteBuffer2 target, int value, int nBytes) {
        byte[] b = new byte[nBytes];
        for (int i = 0; i < nBytes; i++) {
            // Most significant byte first: 0x0102 with nBytes 2 gives 01 02.
            b[i] = (byte) (value >>> (8 * (nBytes - 1 - i)));
        }
        target.append(b, nBytes);
    }

    /** Writes the first length bytes of b. */
    protected void writeBytes(ByteBuffer2 target, byte[] b, int length) {
        target.append(b, length);
    }

    /** Reads an nBytes big-endian unsigned value from the body. */
    protected int readInt(int nBytes) {
        need(nBytes);
        int value = 0;
        for (int i = 0; i < nBytes; i++) {
            value = (value << 8) | (body[readPosition++] & 0xff);
        }
        return value;
    }

    /** Reads a key ID (8 octets) from the body into target. */
    protected void readBytes(ByteBuffer2 target) {
        need(KEY_ID_LENGTH);
        target.append(body, readPosition, KEY_ID_LENGTH);
        readPosition += KEY_ID_LENGTH;
    }

    private void need(int n) {
        if (readPosition + n > body.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
    }

    /** Returns the body: as parsed while unmodified, else encoded from the fields. */
    private byte[] currentBody() {
        ensureDecoded();
        // An untouched parsed packet is written back byte for byte, even if its fields would
        // encode differently.
        if (!modified && body != null) {
            return body;
        }
        ByteBuffer2 buffer = new ByteBuffer2();
        encodeBody(buffer);
        return buffer.getBytes();
    }

    /** Returns the whole packet: header and body. */
    public byte[] toByteArray() {
        byte[] content = currentBody();
        ByteBuffer2 out = new ByteBuffer2();
        int n = content.length;
        if (tag < 16) {
            // Old format: length type 0, 1 or 2 selects a 1-, 2- or 4-octet length. For example,
            // tag 2 with 300 bytes gives 0x89 0x01 0x2C.
            int lengthType = n < 0x100 ? 0 : n < 0x10000 ? 1 : 2;
            writeInt(out, 0x80 | (tag << 2) | lengthType, 1);
            writeInt(out, n, lengthType == 2 ? 4 : lengthType + 1);
        } else {
            writeInt(out, 0xc0 | tag, 1);
            if (n < 192) {
                writeInt(out, n, 1);
            } else if (n < 8384) {
                // Two-octet length: 1000 gives 195 and 40, which parse reads back as (3 << 8) + 40
                // + 192.
                writeInt(out, ((n - 192) >> 8) + 192, 1);
                writeInt(out, (n - 192) & 0xff, 1);
            } else {
                // Five-octet length, for bodies of 8384 bytes and more.
                writeInt(out, 0xff, 1);
                writeInt(out, n, 4);
            }
        }
        out.append(content, n);
        return out.getBytes();
    }

    /**
     * Reads the packet at offset, which must carry this packet's tag, and decodes its body.
     *
     * @return the position after the packet
     */
    public int parse(byte[] data, int offset) {
        int p = offset;
        int first = octet(data, p++);
        // Bit 7 is set in every header, and bit 6 selects the new format.
        if ((first & 0x80) == 0) {
            throw new PacketException(101, PacketUtils.getErrorMessage(101));
        }
        int packetTag;
        ByteBuffer2 content = new ByteBuffer2();
        if ((first & 0x40) == 0) {
            packetTag = (first >> 2) & 0x0f;
            int lengthType = first & 3;
            // Length type 3 means the packet runs to the end of data.
            int n = lengthType == 3 ? data.length - p : 0;
            for (int i = 0; lengthType < 3 && i < (lengthType == 2 ? 4 : lengthType + 1); i++) {
                n = (n << 8) | octet(data, p++);
            }
            p = copy(data, p, n, content);
        } else {
            packetTag = first & 0x3f;
            while (true) {
                int l = octet(data, p++);
                if (l < 192) {
                    p = copy(data, p, l, content);
                } else if (l < 224) {
                    p = copy(data, p + 1, ((l - 192) << 8) + octet(data, p) + 192, content);
                } else if (l == 255) {
                    // A four-octet length above 0x7FFFFFFF turns negative, and copy then reports
                    // truncation.
                    int n = (octet(data, p) << 24) | (octet(data, p + 1) << 16) | (octet(data, p + 2) << 8)
                            | octet(data, p + 3);
                    p = copy(data, p + 4, n, content);
                } else {
                    // A partial body length: more length octets follow this part.
                    p = copy(data, p, 1 << (l & 0x1f), content);
                    // Octets 224 to 254 give parts of 1 << (l & 0x1f) bytes, 1 up to 2^30; the
                    // loop ends at the first length that is not partial.
                    continue;
                }
                break;
            }
        }
        // The tag is checked only after the whole body has been read.
        if (packetTag != tag) {
            throw new PacketException(103, PacketUtils.getErrorMessage(103) + " Expected " + tag + ", found "
                    + packetTag + ".");
        }
        body = content.getBytes();
        modified = false;
        decoded = false;
        // Decoded at once, so that a setter called before any getter is not undone by a later decode.
        ensureDecoded();
        return p;
    }

    private static int octet(byte[] data, int p) {
        if (p >= data.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
        return data[p] & 0xff;
    }

    private static int copy(byte[] data, int p, int n, ByteBuffer2 target) {
        // Rejects both a negative length and a length that runs past the end of data.
        if (n < 0 || p + n > data.length) {
            throw new PacketException(102, PacketUtils.getErrorMessage(102));
        }
        target.append(data, p, n);
        return p + n;
    }

    /** Describes the packet: tag and name, and the body length when it can be encoded; subclasses append fields. */
    @Override
    public String toString() {
        // Rebuilt on each call, so repeated calls do not append twice.
        description = new PacketText();
        description.append("Tag: ");
        description.append(tag);
        description.append(", ");
        description.append(PacketUtils.getPacketTagName(tag));
        try {
            // Encoding can fail for a packet that still lacks fields; the length is then left out.
            int length = currentBody().length;
            description.append("\r\n\tLength: ");
            description.append(length);
        } catch (PacketException e) {
            // A packet that cannot be encoded yet (a required field is missing) is described without its length.
        }
        return description.getText();
    }
}
