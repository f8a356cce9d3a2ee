/*
 * Integer constants naming three stream operations: encrypt, decrypt and hash.
 */
package ZalriVia;

public class StreamModes {

  public static final int ENCRYPT = 1;

  public static final int DECRYPT = 2;

  public static final int HASH = 3;
}
