package ZalriVia;

/**
 * Events of an {@link ExcelListService}.
 */
public interface ListListener {

    /** An attachment of the item, by its URL (the name after the last "/" decoded). */
    void onFile(String url);

    /** A list item read or written: its position in the answer, its ID, Title and Created fields. */
    void onRow(int index, String id, String title, String created);

    /**
     * A status code with its text, reported while the service runs.
     */
    void onProgress(int code, String message);
}
