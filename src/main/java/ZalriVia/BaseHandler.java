package ZalriVia;

/**
 * Base of the extension classes; it has no members of its own.
 */
public class BaseHandler {
}
