package ZalriVia;

/**
 * A cache-database driver adapter that can make a new instance of itself.
 */
abstract class SqlDriverAdapter extends DriverAdapter {

    /**
     * Each call gives a new adapter of the subclass's own kind, as the class comment says.
     */
    protected abstract DriverAdapter createDriver();
}
