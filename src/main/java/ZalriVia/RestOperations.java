package ZalriVia;

/**
 * The requests of a REST client: each sends to the URL and reads the answer.
 */
interface RestOperations {

    /**
     * The verb is the method name; an encoding failure is reported as EncodingException.
     */
    void get(String url) throws EncodingException;

    void post(String url) throws EncodingException;

    void put(String url) throws EncodingException;
}
