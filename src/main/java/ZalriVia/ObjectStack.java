package ZalriVia;

import java.util.Vector;

/**
 * Object stack class backed by a <code>Vector</code>.
 * @see java.util.Stack
 */ 
public class ObjectStack
{
	private Vector items;

	/**
	 * Constructs a new <code>ObjectStack</code> object that is empty.
	 */	
	public ObjectStack()
	{
		items = new Vector();
	}

	/**
	 * Pushes an object onto the top of this stack.
	 * @param object the object to be pushed onto this stack.
	 */	
	public void push( Object object )
	{
		items.add( object );
	}

	/**
	 * Removes the object at the top of this stack and returns that object as the value of this function.
	 * @return the object popped from the top of the stack.
	 */
	public Object pop()
	{
		if( isEmpty() )
		{
			throw new DerException( 3501, "Stack is empty." );
		}

		Object object = items.get( size() - 1 );

		items.removeElementAt( size() - 1 );
		
		return object;
	}
	
	/**
	 * Looks at the object at the top of this stack without removing it from the stack.
	 * @return the object at the top of this stack.
	 */
	public Object peek()
	{
		if( isEmpty() )
		{
			throw new DerException( 3501, "Stack is empty." );
		}
		
		return items.get(size() - 1);
	}

	/**
	 * Returns the number of objects on this stack.
	 * @return the number of objects on the stack.
	 */
	public int size()
	{
		return items.size();
	}

	/**
	 * Tests if this stack is empty.
	 * @return <b>true</b> if the stack is empty; <b>false</b> otherwise.
	 */
	public boolean isEmpty()
	{
		return size() == 0;
	}
	
	/**
	 * Removes all of the objects from this stack, leaving behind an empty <code>ObjectStack</code>.
	 */
	public void clear()
	{
		items.clear();
	}
	
	/**
	 * Looks at the object in element of this stack without removing it from the stack.
	 * @param element the index of the element to retrieve, counted from the top.
	 * @return the object in the location indicated.
	 */
	public Object peekAt( int element )
	{
		return items.get(size() - element - 1);
	}
}
