package ZalriVia;

/**
 * Receives the errors met while reading an archive. Setting process[0] to true goes on past the error, false
 * stops with it.
 */
public interface ArchiveListener {

    /**
     * process is a one-element array, so the caller can read back the choice the listener made.
     */
    void reportError(String message, int code, int submissionId, String file, boolean[] process);
}
