package ZalriVia;

/**
 * Base type that the first commit's result classes extend.
 */
abstract class PlainResultSetBase {
}
