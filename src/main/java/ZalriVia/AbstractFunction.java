package ZalriVia;

/**
 * Base of the formatters a template pipes a value through, such as [x | power(3)]: they turn the
 * value (null when the attribute is not set) into a new one, given the parameters in brackets.
 */
public abstract class AbstractFunction {

    /**
     * The value is null when the attribute is not set; the result is the new value.
     */
    public abstract String evaluate(String value, String[] params) throws ODataException;
}
