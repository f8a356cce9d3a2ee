package ZalriVia;

/**
 * Receives the raw text of an XML stream's parts from a {@link StreamHandler}.
 */
interface StreamListener {

    /** The stream's open tag, with anything before it (an XML declaration). */
    void onStreamOpen(String text);

    /** One top-level child element (a stanza), with the text before it since the last part. */
    void onChildElement(String text);

    /** The stream's close tag, with the text before it since the last part. */
    void onStreamClose(String text);
}
