package ZalriVia;

/**
 * What a caller of CallHandler gives to see the result items of a call, one by one, as the
 * operation ends them.
 */
public interface ResultCallback {

    /**
     * Called once per result item, in the order the operation ends them.
     */
    void onResult(PropertyBag item) throws ODataException;
}
