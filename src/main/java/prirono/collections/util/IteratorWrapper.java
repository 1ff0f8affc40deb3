package prirono.collections.util;

/**
 * next, current and remove pass through transformElement. hasNext and size forward unchanged.
 * Only remove and transformElement can be overridden.
 */
public class IteratorWrapper implements ListIteratorView
{
	protected final ListIteratorView wrapped;

	public Object remove()
	{
		return transformElement(wrapped.remove());
	}

	public final int size()
	{
		return wrapped.size();
	}

	public final Object current()
	{
		return transformElement(wrapped.current());
	}

	public IteratorWrapper(final ListIteratorView wrapped)
	{
		this.wrapped=wrapped;
	}

	public final Object next()
	{
		return transformElement(wrapped.next());
	}

	public final boolean hasNext()
	{
		return wrapped.hasNext();
	}

	/**
	 * Override this to transform the values returned by the wrapped iterator.
	 */
	protected Object transformElement(final Object k)
	{
		return k;
	}
}
