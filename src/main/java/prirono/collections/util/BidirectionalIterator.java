package prirono.collections.util;

/**
 * Cursor with two further accessors.
 */
public interface BidirectionalIterator extends Cursor2
{
	/**
	 * Both throw in EndIterator.
	 */
	public Object nextValue();
	public Object currentValue();
}
