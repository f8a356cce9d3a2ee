/*
 * Builds a ByteBase from value and url with fixed constants, then sets fixed options.
 */
package ZalriVia;

public class ByteStream extends ByteBase
{
  public ByteStream(Object value, Object url)
  {
    super(value, url, 8);
    setOptions(192);
  }
}
