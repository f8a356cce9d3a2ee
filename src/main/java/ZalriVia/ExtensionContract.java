package ZalriVia;

/**
 * Marks a class as an extension function.
 */
public interface ExtensionContract {
}
