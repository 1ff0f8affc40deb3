package prirono.collections.util;

/**
 * In LinkedEntryIterator and LinkedHashSetIterator, remove takes out the current element and
 * returns it.
 */
public interface ListIteratorView extends CollectionCursor
{
	public static final ListCursor EMPTY_ITERATOR=EndIterator.INSTANCE;
	public Object remove();
}
