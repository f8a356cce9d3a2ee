package ZalriVia;

/**
 * Finds a class by its name.
 */
interface TypeResolver {

    /**
     * ODataException is the only checked exception a lookup may throw.
     */
    Class loadClass(String className) throws ODataException;
}
