package ZalriVia;

/**
 * Loads classes by name.
 */
class ClassLoaderUtils {

    private ClassLoaderUtils() {
    }

    /**
     * Loads and initialises the class with this library's class loader.
     * @throws ODataException when there is no class of that name
     */
    public static Class forName(String className) throws ODataException {
        try {
            // Uses the class loader of this class and runs the class's static initialisers.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Only the class name reaches the message; the cause is not kept.
            throw new ODataException("ClassLoaderUtils", "Class " + className + " not found.");
        }
    }
}
