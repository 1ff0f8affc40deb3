package prirono.collections.util;

import prirono.util.Locator;

public final class TransformedIterator extends ForwardingTransformer
{
	final ExpiringMap2 owner;

	/**
	 * The queue entry is taken from view.currentValue before view.remove takes it out.
	 */
	public Object remove()
	{
		ExpiringMap2.heapOf(owner).remove((Locator)(view.currentValue()));
		return this.view.remove();
	}

	TransformedIterator(final ExpiringMap2 alive)
	{
		super(ExpiringMap2.valuesOf(alive).first());
		owner=alive;
	}

	/**
	 * Each entry is turned into its value through ExpiringMap2.valueOfEntry.
	 */
	protected Object transform(Object k)
	{
		return ExpiringMap2.valueOfEntry(k);
	}
}
