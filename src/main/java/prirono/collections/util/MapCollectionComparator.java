package prirono.collections.util;

import prirono.util.ArrayUtils;

/**
 * Orders map collections by size, then by the smallest key that one has and the other lacks,
 * then by the values of the keys in key order.
 */
public final class MapCollectionComparator implements Comparison
{
	private final Comparison elementComparator, valueComparator;
	
	/**
	 * Sizes differ gives size1-size2. For equal sizes, if c1 has a key that c2 lacks, c2 must also
	 * have one that c1 lacks. Two empty collections compare as 0.
	 */
	public int compare(final Object o1, final Object o2)
	{
		int d=0;
		final MapCollection c1=(MapCollection)o1, c2=(MapCollection)o2;
		final int size1=c1.size(), size2=c2.size();
		if (size1!=size2)
			d=size1-size2;
		else if (!c1.isEmpty())
		{
			final Object[] keys=c1.toArray();
			for (int i=0;i<keys.length;i++)
				if (!c2.containsKey(keys[i]))
				{
					// find the smallest key from the 1st collection that is not in the 2nd one.
					Object k=keys[i];
					// k becomes the smallest key of c1 that is missing from c2.
					while (++i<keys.length)
						if (!c2.containsKey(keys[i]) && elementComparator.compare(keys[i], k)<0)
							k=keys[i];
					// a smaller key from the 2nd collection that is not in the 1st one makes the 1st "greater".
					for (CollectionCursor iterator=c2.listIterator();iterator.hasNext();)
					{
						final Object key=iterator.next();
						if (!c1.containsKey(key)
						&& elementComparator.compare(key, k)<0)
							return 1;
					}
					// Example: c1={1,3} and c2={1,2} give k=3. c2 lacks nothing smaller than 3
					// besides 2, and 2 is smaller, so this returns 1. Had c2 been {1,4}, it would
					// return -1.
					return -1;
				}
			// if we have all the keys, sort them and go by the values.
			ArrayUtils.sort(keys, elementComparator);
			for (int i=0;i<keys.length;i++)
			{
				d=valueComparator.compare(c1.transform(keys[i]), c2.transform(keys[i]));
				if (d!=0)
					return d;
			}
		}
		return d;
	}

	public MapCollectionComparator(final Comparison elementComparator, final Comparison valueComparator)
	{
		this.elementComparator=elementComparator;
		this.valueComparator=valueComparator;
	}
}
