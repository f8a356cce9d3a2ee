package ZalriVia;

/**
 * Callbacks fired by connection objects.
 * */
public interface ConnectionListener {
  /**
   * Every callback must be implemented; there are no defaults.
   */
  public void onError(int errorState, String data);
  public void onStatus(String mime, int from, String msg);
  public void onWarning(int d, String s);
  public void onStateChanged(int d);
  public void onInfo(int d, String s);
  public void onHeader(String host, String user);
  public void onPrompt(String subtype, boolean[] is);
  public void onMessageReceived(String altname, String content, String mdn, String filename, String filenameSUFFIX, boolean wasEncrypted);
  /**
   * The boolean array allows the callee to hand a flag back to the caller.
   */
  public void onDataReceived(byte[] b, String mime, String msg, String mdn, boolean[] isTTT);
  public void onLog(String subject);
  public void onProgress(int d);
  public void onStatusDetail(String subtype, int errorCode, String errorSUFFIX);
  /**
   * Reports transfer progress together with the bytes involved.
   */
  public void onTransfer(int d, long l, int i, byte[] b);
  /**
   * Fired once the connection is closed, with a numeric code.
   */
  public void onDisconnected(int d);
}
