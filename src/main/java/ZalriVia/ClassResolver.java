package ZalriVia;

/**
 * Resolves classes by name.
 */
class ClassResolver implements TypeResolver
{

    /**
     * The <code>ClassResolver</code> instance.
     */
    private static TypeResolver INSTANCE = null;

    /**
     * Returns a reference to the <code>ClassResolver</code> instance.
     * @return a reference to the <code>ClassResolver</code> instance.
     */
    public static TypeResolver getInstance()
    {
        return INSTANCE == null ? INSTANCE = new ClassResolver() : INSTANCE;
    }

    /**
     * Loads the specified class, preferring classes registered in <code>Config</code>.
     * @param className the name of the class to load.
     * @return the <code>Class</code> instance for the specified class.
     * @throws ODataException if an error is encountered loading the class.
     */
    public Class loadClass(String className) throws ODataException
    {

        Class clazz;

        synchronized (INSTANCE)
        {
            if (Config.registeredClasses.containsKey(className))
            {
                return Config.registeredClasses.get(className);
            }

            clazz = ClassLoaderUtils.forName(className);
        }

        return clazz;

    }
}
