package ZalriVia;

/**
 * Base of the scalar functions a template or query calls by name with arguments, such as
 * [atan(1)].
 */
public abstract class FunctionBase {

    /**
     * args are the call's arguments in order, e.g. {"1"} for [atan(1)].
     */
    public abstract String evaluate(String[] args) throws ODataException;
}
