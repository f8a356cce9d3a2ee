package ZalriVia;

/**
 * Reads the numeric arguments of functions.
 */
class NumberParser {

    private NumberParser() {
    }

    /** Puts the number s holds (spaces around it are ignored) in out[0]; false when it holds none. */
    public static boolean tryParse(String s, double[] out) {
        try {
            out[0] = Double.parseDouble(s.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Throws the error of function fn for an argument that is not a number. */
    public static void reportInvalid(String fn, String value) throws ODataException {
        throw FunctionErrors.create(fn, "Invalid number: {0}", value);
    }
}
