package ZalriVia;

/**
 * Type that the first commit's holders name.
 */
class ParameterMetadata {
}
