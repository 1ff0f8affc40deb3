/*
 * Empty map-style collection: transform returns null for any key, and reverse iteration yields
 * EndIterator.
 */
package prirono.collections.util;

public final class EmptyMapCollection extends EmptyCollection implements MapCollection
{
	public BidirectionalIterator reverseIterator()
	{
		return EndIterator.INSTANCE;
	}

	public final Object transform(Object k)
	{
		return null;
	}

	public EmptyMapCollection()
	{
		super(null);
	}
}
