/*
 * Builds a ByteBase from the two given objects with a third argument of 0.
 */
package ZalriVia;

public class QueryServiceConnection extends ByteBase {
  public QueryServiceConnection(Object obj1, Object obj2) {
    super(obj1, obj2, 0);
  }
}
