package ZalriVia;

/**
 * Base of the library's listener interfaces.
 */
public interface BaseListener extends java.util.EventListener {
}
