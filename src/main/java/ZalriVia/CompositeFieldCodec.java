package ZalriVia;

/**
 * Subclass of FieldCodec that breaks encoding and decoding into three phases.
 * Each phase uses its own child codec.
 */
class CompositeFieldCodec extends FieldCodec {
    ChildCodec headerCodec = new ChildCodec();
    ChildCodec bodyCodec = new ChildCodec();
    ChildCodec trailerCodec = new ChildCodec();


    /**
     * Constructor
     */
    public CompositeFieldCodec() {
        // Fixed tag for this field type; writeTo wraps the encoded frame with it.
        tag = 0x30;
    }

    /**
     * Encodes the child codecs into a frame wrapped with this field's tag
     * and writes it to the given buffer.
     */
    @Override
    public void writeTo(EncodeBuffer p) throws CertificateException {
        // build the frame
        EncodeBuffer frame = new EncodeBuffer();

        // Children are encoded in the same order parseFrom decodes them; reordering either side
        // breaks round trips.
        headerCodec.encode(frame);
        bodyCodec.encode(frame);
        trailerCodec.encode(frame);

        frame.wrap(tag);

        // write the data to the shared buffer
        p.write(frame.toByteArray());
    }

    /**
     * Parses the buffer data given and uses the data to initialize this object.
     */
    @Override
    protected int parseFrom(byte[] buffer, int pos) {
        pos = headerCodec.decode(buffer, pos);
        // An incomplete child stops decoding and returns its position, so later phases and
        // parseValue run only after every earlier phase has completed.
        if (headerCodec.complete == false) return pos;

        pos = bodyCodec.decode(buffer, pos);
        if (bodyCodec.complete == false) return pos;

        pos = trailerCodec.decode(buffer, pos);
        if (trailerCodec.complete == false) return pos;

        return parseValue(buffer, pos);
    }
}
