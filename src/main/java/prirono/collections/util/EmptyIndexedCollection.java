/*
 * Empty collection with positional access, where every lookup, at any position, returns null.
 */
package prirono.collections.util;

public final class EmptyIndexedCollection extends EmptyCollection implements IndexedCollection
{
	public Object getLast()
	{
		return null;
	}

	public Object get(final int pos)
	{
		return null;
	}

	public EmptyIndexedCollection()
	{
		super(null);
	}
}
