package ZalriVia;

/**
 * Marker type that the JDBC factory's signatures name.
 */
public interface Row {
}
