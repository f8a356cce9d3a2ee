package ZalriVia;

/**
 * The DER output buffer under the name the FieldCodec codecs (CompositeFieldCodec) use.
 */
class EncodeBuffer extends DerWriter {
}
