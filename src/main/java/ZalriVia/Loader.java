package ZalriVia;

/**
 * Listener for loader entry and status notifications.
 */
public interface Loader extends BaseListener {
    void onEntry(String s1, String s2, String s3, String s4, boolean flag);

    void onStatus(int i, String str);
}
