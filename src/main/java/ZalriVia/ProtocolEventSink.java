/*
 * Declares callbacks a protocol component raises for session start, warnings, errors, notices,
 * messages, state changes, bare codes and indexed data blocks. Warnings, errors and notices each
 * pass a numeric code with a description.
 */
package ZalriVia;

/**
 * An event sink that receives protocol events.
 *
 */
public interface ProtocolEventSink extends EventSinkBase {
    void onSessionStart(String sessionId, String flattenedJson,
            String protocol, long httpVersion, String processId, String reserved);

    void onWarning(int code, String description);

    void onError(int code, String description);

    void onMessage(String type, String from, String to,
            String subject, String content, String id, String custom,
            boolean isRedirect);

    void onStateChange(int source);

    void onNotice(int code, String description);

    void onCode(int code);

    void onData(int index, long size, int type, byte[] content);
}
