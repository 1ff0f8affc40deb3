package prirono.collections.util;

import prirono.Preconditions;

/**
 * Two maps kept as inverses of each other.
 */
public final class BiMap
{
	private final ChainedHashMap2 forward=new ChainedHashMap2();
	private final ChainedHashMap2 backward=new ChainedHashMap2();

	/**
	 * Looks key up in backward, then in forward. The second result must equal key, or
	 * checkArgument fails.
	 */
	public Object getByKey(final Object key)
	{
		final Object value=backward.get(key);
		if (value==null)
			return null;
		final Object k3=forward.get(value);
		Preconditions.checkArgument(k3.equals(key));
		return k3;
	}

	public Object getByValue(final Object value)
	{
		// Null if absent. Otherwise backward must map the key back to value.
		final Object key=forward.get(value);
		if (key==null)
			return null;
		Preconditions.checkArgument(backward.get(key).equals(value));
		return key;
	}

	public Object getKeyFor(final Object value)
	{
		return forward.transform(value);
	}

	public void put(final Object key, final Object value)
	{
		// drop the old pairings of the key and of the value
		final Object v1=forward.get(key);
		if (v1!=null)
			backward.get(v1);
		final Object v2=backward.get(value);
		if (v2!=null)
			forward.get(v2);
		// forward maps key to value and backward maps value to key.
		forward.put(key, value);
		backward.put(value, key);
	}

	public Cursor2 keys()
	{
		return forward.first();
	}
}
