/*
 * Declares callbacks for response headers, status, messages, errors, cancellation and progress.
 */
package ZalriVia;

public interface ResponseListener {

    void onHeader(String name, int size, String value);

    void onStatus(int status);

    void onMessage(int size, String message);

    void onError(int status, String message);

    void onCancel(int reason);

    void onProgress(int progress, long segment, int length);
}
