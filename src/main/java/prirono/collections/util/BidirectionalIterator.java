package prirono.collections.util;

/**
 * Cursor with two further accessors.
 */
public interface BidirectionalIterator extends CollectionCursor
{
	/**
	 * Both throw in EndIterator.
	 */
	public Object nextValue();
	public Object currentValue();
}
