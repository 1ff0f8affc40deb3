/*
 * Collection whose elements can be read by position and from the end.
 */
package prirono.collections.util;

/**
 * Collection with positional access.
 */
public interface IndexedCollection extends BaseCollection
{
	public static final IndexedCollection EMPTY_INDEXED=EmptyCollection.EMPTY_INDEXED;

	public Object get(final int pos);
	public Object getLast();
}
