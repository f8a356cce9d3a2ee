/*
 * Adds no members of its own; it only gives FileHandlerBase a separate type.
 */
package ZalriVia;

public interface TempFileHandler extends FileHandlerBase {
}
