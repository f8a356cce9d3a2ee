package ZalriVia;

/**
 * Receives the properties a feed reader finds: a name and its value.
 */
interface PropertyWriter {

    /**
     * One call for each property the reader finds, with its name and its value.
     */
    void addProperty(String name, String value) throws ODataException;
}
