package prirono.collections.util;

/**
 * Node of the circular list of a {@link LinkedEntryList}.
 */
public final class ListEntry
{
	/**
	 * prev leads to the following element in list order, next to the preceding one.
	 */
	ListEntry prev, next;
	Object value;
	public ListEntry(final Object v)
	{
		value=v;
	}
}
