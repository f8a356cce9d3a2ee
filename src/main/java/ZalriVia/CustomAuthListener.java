package ZalriVia;

/**
 * Callbacks of an {@link SshClient} that need an answer: the server's host key, prompts of
 * keyboard-interactive authentication, custom authentication, and the log.
 */
public interface CustomAuthListener {

    /**
     * The server's host key: set accept[0] to true to accept it. accept[0] comes in true when a
     * configured fingerprint or the expected key matched, or any key is accepted.
     *
     * @param fingerprint the MD5 fingerprint, hex bytes separated by colons
     */
    void onHostKey(byte[] hostKey, String fingerprint, String algorithm, boolean[] accept);

    /**
     * One prompt of keyboard-interactive authentication, or the request for a new password; put
     * the answer in response[0].
     *
     * @param echo whether the answer may be shown as it is typed
     */
    void onKeyboardInteractive(String name, String instruction, String prompt, String[] response, boolean echo);

    /**
     * Custom authentication (AuthMode 6): challenge[0] holds the server's last packet payload as
     * ISO-8859-1 text; replace it with the payload of the next packet to send.
     */
    void onChallenge(String[] challenge);

    /**
     * Needs no answer; the arrays of the other callbacks carry their answers back out.
     */
    void onLog(String message);
}
