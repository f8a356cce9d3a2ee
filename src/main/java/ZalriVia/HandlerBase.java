package ZalriVia;

/**
 * Base of the extension handlers; it has no members of its own.
 */
public class HandlerBase {
}
