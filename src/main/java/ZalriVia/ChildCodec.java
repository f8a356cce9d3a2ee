package ZalriVia;

/**
 * One part of a FieldCodec frame: an element of any tag kept as raw content.
 */
class ChildCodec extends FieldCodec {

    /**
     * Writes the element exactly as FieldCodec holds it.
     */
    public void encode(EncodeBuffer w) {
        writeTo(w);
    }
}
