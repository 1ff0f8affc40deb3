package prirono.collections.util;

import prirono.Preconditions;

/**
 * Two maps kept as inverses of each other.
 */
public final class BiMap
{
	private final ObjectHashMap forward=new ObjectHashMap();
	private final ObjectHashMap backward=new ObjectHashMap();

	/**
	 * Removes key from backward, then its value from forward. The second result must equal key, or
	 * checkArgument fails.
	 */
	public Object removeByKey(final Object key)
	{
		final Object value=backward.remove(key);
		if (value==null)
			return null;
		final Object k3=forward.remove(value);
		Preconditions.checkArgument(k3.equals(key));
		return k3;
	}

	public Object removeByValue(final Object value)
	{
		// Null if absent. Otherwise backward must map the key back to value.
		final Object key=forward.remove(value);
		if (key==null)
			return null;
		Preconditions.checkArgument(backward.remove(key).equals(value));
		return key;
	}

	public Object getKeyFor(final Object value)
	{
		return forward.transform(value);
	}

	public void put(final Object key, final Object value)
	{
		// drop the old pairings of the key and of the value
		final Object v1=forward.remove(key);
		if (v1!=null)
			backward.remove(v1);
		final Object v2=backward.remove(value);
		if (v2!=null)
			forward.remove(v2);
		// forward maps key to value and backward maps value to key.
		forward.put(key, value);
		backward.put(value, key);
	}

	public CollectionCursor keys()
	{
		return forward.first();
	}
}
