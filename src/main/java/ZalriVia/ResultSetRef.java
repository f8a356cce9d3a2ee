package ZalriVia;

/**
 * Names a result the daemon serves.
 */
public class ResultSetRef {
}
