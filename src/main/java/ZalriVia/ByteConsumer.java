package ZalriVia;

 /** 
  * This abstract class represents an object that consumes blocks of bytes.
  */
abstract public class ByteConsumer 
{
	/**
	 * This method is called when bytes are available to be consumed.
	 * @param data a byte array of bytes available to be consumed.
	 */
	public abstract void consume( byte data[] );
}
