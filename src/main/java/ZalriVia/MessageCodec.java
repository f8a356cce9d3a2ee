package ZalriVia;

/**
 * Base for codecs that encode and decode bytes to and from messages.
 */
public abstract class MessageCodec extends CodecBase {

	/**
	 * Encode the supplied byte arrays.
	 */
	public abstract byte[] encode(byte[][] source) throws DigestException;
	
	/**
	 * Decode the supplied byte array.
	 */
	public abstract byte[][] decode(byte[] source) throws DigestException;
	
	/**
	 * Returns the stream for the given direction.
	 */
	public abstract CodecStream getStream(boolean isIn) throws DigestException;

	/**
	 * Writes any info to the stream required by the codec implementation.
	 * @throws DigestException 
	 */
	public abstract void write(CodecStream oc) throws DigestException;

	
	
}
