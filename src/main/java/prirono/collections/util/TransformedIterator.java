package prirono.collections.util;

import prirono.util.Locator;

public final class TransformedIterator extends ForwardingTransformer
{
	final DeadlineExpiringMap owner;

	/**
	 * The queue entry is taken from view.currentValue before view.remove takes it out.
	 */
	public Object remove()
	{
		DeadlineExpiringMap.heapOf(owner).remove((Locator)(view.currentValue()));
		return this.view.remove();
	}

	TransformedIterator(final DeadlineExpiringMap alive)
	{
		super(DeadlineExpiringMap.valuesOf(alive).first());
		owner=alive;
	}

	/**
	 * Each entry is turned into its value through DeadlineExpiringMap.valueOfEntry.
	 */
	protected Object transform(Object k)
	{
		return DeadlineExpiringMap.valueOfEntry(k);
	}
}
