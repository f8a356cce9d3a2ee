package ZalriVia;

/**
 * Describes a result read back from the cache database.
 */
public class ResultSetInfo {
}
