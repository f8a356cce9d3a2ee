package ZalriVia;

/**
 * Contains two objects.
 */
public class ObjectPair extends DualFormatParser {
	/**
	 * Constructor for <code>ObjectPair</code>
	 * 
	 * @param objA
	 *            Object
	 * @param objB
	 *            Object
	 */
	public ObjectPair(Object objA, Object objB) {
		// Stores both objects through the superclass.
		super(objA, objB);
	}

}
