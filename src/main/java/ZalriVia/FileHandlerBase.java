package ZalriVia;

/**
 * Marks a class as a handler of files.
 */
public interface FileHandlerBase {
}
