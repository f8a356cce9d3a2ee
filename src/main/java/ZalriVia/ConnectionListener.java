package ZalriVia;

/**
 * Callbacks fired by connection objects.
 * */
public interface ConnectionListener {
  /**
   * Every callback must be implemented; there are no defaults.
   */
  public void sendMessage(String msg);
  /**
   * The boolean array allows the callee to hand a flag back to the caller.
   */
  public void onSslServerAuthentication(byte[] cert, String host, String protocol, String status, boolean[] accept);
}
