package prirono.collections.util;

/**
 * Iterator that forwards to a {@link BidirectionalView}, transforming the values of
 * {@link #currentValue()} and {@link #nextValue()}.
 */
public class ForwardingTransformer extends IteratorWrapper implements BidirectionalView
{
	protected final BidirectionalView view;

	/**
	 * Final identity, so next, current and remove pass through untouched. Only currentValue and
	 * nextValue go through transform.
	 */
	protected final Object transformElement(final Object e)
	{
		return e;
	}

	public ForwardingTransformer(final BidirectionalView view)
	{
		// The same object serves as both wrapped and view.
		super(view);
		this.view=view;
	}

	/** Transform the value. */
	protected Object transform(Object k)
	{
		return k;
	}

	public final Object currentValue()
	{
		return transform(view.currentValue());
	}

	public final Object nextValue()
	{
		return transform(view.nextValue());
	}
}
