package ZalriVia;

/**
 * A formatter that reads all the values of a multi-valued attribute, such as [tags | arrayfind(b)].
 */
interface ArrayFormatter {

    /**
     * values holds every value of the attribute, not only the first.
     */
    String evaluate(String[] values, String[] params) throws ODataException;
}
