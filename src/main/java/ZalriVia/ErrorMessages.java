package ZalriVia;

/**
 * Error texts shared by the library's components.
 */
class ErrorMessages {

    public static final String LONG_OPT_MISSING = "A long option name is required when no short name is given.";
    public static final String OPTION_NAME_MISSING = "An option needs a short or a long name.";
    public static final String NO_DATABASE = "No database is selected.";

    /** The daemon has no procedure of that name. */
    public static String unknownFunction(String name) {
        // The name is inserted as given, between single quotes; null shows as 'null'.
        return "Could not find stored procedure '" + name + "'.";
    }
}
