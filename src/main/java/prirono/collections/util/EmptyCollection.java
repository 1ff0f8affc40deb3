/*
 * Immutable collection with no elements: every query answers as empty, and iteration hands out the
 * shared EndIterator, which never has a next element.
 */
package prirono.collections.util;

import prirono.util.ArrayUtils;

/**
 * Collection without elements.
 */
public class EmptyCollection implements BaseCollection
{
	/**
	 * Shared empty instances; the two subclasses add positional and map-style lookups that
	 * likewise return null or nothing.
	 */
	public static final IndexedCollection EMPTY_INDEXED=new EmptyIndexedCollection();
	public static final MapCollection EMPTY_COLLECTION=new EmptyMapCollection();

	public final boolean containsKey(final Object k)
	{
		return false;
	}

	public final int copyKeys(final Object[] a)
	{
		return 0;
	}

	public final Object firstKey()
	{
		return null;
	}

	public CollectionCursor iterator()
	{
		return listIterator();
	}

	public final int size()
	{
		return 0;
	}

	public final Object[] toArray()
	{
		return ArrayUtils.EMPTY_OBJECTS;
	}

	public final String toString()
	{
		return "[]";
	}

	public final boolean isEmpty()
	{
		return true;
	}

	private EmptyCollection()
	{
	}

	public final BidirectionalIterator listIterator()
	{
		return EndIterator.INSTANCE;
	}

	/**
	 * The no-argument constructor is private, so this package-level constructor is the only way a
	 * subclass can be built; its argument is ignored, and subclasses pass null.
	 */
	EmptyCollection(final EmptyCollection unused)
	{
		this();
	}
}
