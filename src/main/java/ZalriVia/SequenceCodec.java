package ZalriVia;

/**
 * Encodes and decodes a SEQUENCE made of a version, an optional flag and a trailing element.
 */
class SequenceCodec extends Asn1Object {

    VersionCodec versionCodec = new VersionCodec();
    Asn1Object flagCodec = new Asn1Object();
    TailCodec tailCodec = new TailCodec();

    public SequenceCodec() {
        super();
        this.tag = 0x30;
        // The optional flag is a single byte long.
        this.flagCodec.setLength(1);
    }

    @Override
    public void encode(Encoder asnParser) throws EncodingException {
        Encoder encoder = new Encoder();
        this.versionCodec.encode(encoder);
        if(this.flagCodec.isPresent()) {
            this.flagCodec.encode(encoder);
        }
        this.tailCodec.encode(encoder);
        encoder.wrap(this.tag);
        asnParser.write(encoder.toByteArray());
    }

    @Override
    protected int decodeBody(byte[] encodedBytes, int pos) {
        pos = this.versionCodec.decode(encodedBytes, pos);
        // Decoding stops at the first missing element and returns the position reached.
        if (!this.versionCodec.present) {
            return pos;
        }
        // The flag's presence is read from the input on every decode. At end of input the flag is
        // cleared and the tail is not decoded.
        if(pos >= encodedBytes.length) {
            this.flagCodec.setValue(false);
            return pos;
        }
        this.readFlag(encodedBytes, pos);

        if(this.flagCodec.isPresent()) {
            pos = this.flagCodec.decode(encodedBytes, pos);
        }
        pos = this.tailCodec.decode(encodedBytes, pos);
        if(!this.tailCodec.present) {
            return pos;
        }
        return this.decodeRemainder(encodedBytes, pos);
    }

    /**
     * Only a flag byte equal to 1 marks the flag as set; any other value clears it.
     */
    private void readFlag(byte[] encoded, int pos) {
        int flag = this.readFlagByte(encoded, pos);
        if(flag == 1) {
            this.flagCodec.setValue(true);
        } else {
            this.flagCodec.setValue(false);
        }
    }
}
