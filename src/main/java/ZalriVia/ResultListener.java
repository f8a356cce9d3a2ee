package ZalriVia;

/**
 * Also receives the events of a JSON text read by JsonReader: each value's start and end by its
 * member name ("json" for the top value, "" for an array item), and through onCharacters the raw
 * token of each string, number, true, false or null.
 */
public interface ResultListener extends ODataVisitor {

    /**
     * Each call is matched by onJsonEndElement with the same name, and nested values nest inside
     * it.
     */
    void onJsonStartElement(String name);

    void onJsonEndElement(String name);
}
