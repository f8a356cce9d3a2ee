package ZalriVia;

import java.util.Hashtable;

/**
 * The formatters and functions a template run may call, by name (case ignored): the built-in ones,
 * and those rsb:import adds under a prefix (prefix:name).
 */
class FunctionRegistry {

    private final Hashtable functions = new Hashtable();

    public FunctionRegistry() {
        add(null, new PowerFormatter());
        add(null, new LessThanFormatter());
        add(null, new DateDiffFunction());
        add(null, new Base64DecodeFormatter());
        add(null, new ArrayFindFunction());
        add(null, new AtanFunction());
        // Put directly under this exact key, not under the name StringUtils.nameOf would give.
        functions.put("current_date", new CurrentDateFunction());
    }

    /**
     * Loads the class lib (one registered in Config first) and adds an instance of it, named
     * prefix:name, or name when there is no prefix. ns names the library; calls go by prefix.
     */
    public void addImport(String lib, String ns, String prefix) throws ODataException {
        try {
            // The class needs a reachable no-argument constructor; a failure becomes an rsb:import
            // error.
            add(prefix, ClassResolver.getInstance().loadClass(lib).newInstance());
        } catch (ReflectiveOperationException e) {
            throw new ODataException("rsb:import", "Cannot create " + lib + ": " + ExceptionUtil.messageOf(e));
        }
    }

    private void add(String prefix, Object fn) {
        // Keys are lower-cased so call finds them whatever the case, e.g. prefix "x" and name
        // "Trim" give "x:trim". A later function of the same key replaces the earlier.
        functions.put(((prefix == null ? "" : prefix + ":") + StringUtils.nameOf(fn)).toLowerCase(), fn);
    }

    /**
     * Calls the function of that name in its own way: a formatter gets the first value (null when
     * there is none), an array formatter all values, a scalar function only the parameters.
     */
    public String call(String name, String[] values, String[] params) throws ODataException {
        Object fn = functions.get(name.toLowerCase());
        // An object of several kinds is treated as the first that matches: AbstractFunction, then
        // ArrayFormatter, then FunctionBase.
        if (fn instanceof AbstractFunction) {
            return ((AbstractFunction) fn).evaluate(values.length > 0 ? values[0] : null, params);
        }
        if (fn instanceof ArrayFormatter) {
            return ((ArrayFormatter) fn).evaluate(values, params);
        }
        if (fn instanceof FunctionBase) {
            return ((FunctionBase) fn).evaluate(params);
        }
        // Also reached for a registered object of none of the three kinds.
        throw new ODataException(name, "Unknown formatter " + name + ".");
    }
}
