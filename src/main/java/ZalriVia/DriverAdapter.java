package ZalriVia;

/**
 * Names the JDBC driver of a cache database.
 */
abstract class DriverAdapter {

    /**
     * Only the name is returned; nothing here loads the class.
     */
    public abstract String getDriverClassName();
}
