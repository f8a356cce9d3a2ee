package ZalriVia;

/**
 * Marks a formatter or function that carries its own rsb:info descriptor.
 */
public interface Describable {
}
