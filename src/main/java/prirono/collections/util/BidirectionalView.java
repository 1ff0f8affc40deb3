/*
 * Cursor that offers both value access and removal; EMPTY is the shared EndIterator.
 */
package prirono.collections.util;

public interface BidirectionalView extends BidirectionalIterator, ListIteratorView
{
	public final BidirectionalView EMPTY=EndIterator.INSTANCE;
}
