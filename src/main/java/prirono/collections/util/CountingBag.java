/*
 * Counts additions per object in an ObjectHashMap of Integer counts, dropping an entry when its
 * count would reach zero.
 */
package prirono.collections.util;

public final class CountingBag
{
    private final ObjectHashMap counts = new ObjectHashMap();

    public CountingBag()
    {
        super();
    }

    public boolean isEmpty()
    {
        return counts.isEmpty();
    }

    public int increment(final Object obj)
    {
        // A null lookup means the object is absent; the count before incrementing is returned, so
        // a first increment returns 0.
        Integer value = (Integer)counts.transform(obj);
	if (value==null)
	    {
		counts.put(obj, Integer.valueOf(1));
		return 0;
	    }
	int count = value.intValue();
	counts.put(obj, Integer.valueOf(count+1));
	return count;
    }

    public int decrement(final Object obj)
    {
        Integer value = (Integer)counts.transform(obj);
        if (value==null)
            return 0;
        int count = value.intValue();
        // Also returns the prior count, or 0 when absent; removing at 1 keeps every stored count
        // at least 1.
        if (count==1)
            counts.remove(obj);
        else
            counts.put(obj, Integer.valueOf(count-1));
        return count;
    }

    public BaseCollection asSet()
    {
        return counts;
    }

    public boolean equals(final Object obj)
    {
        return ((obj==null)||(obj.getClass()!=this.getClass()))?false:((CountingBag)obj).counts.equals(counts);
    }

    public int hashCode()
    {
        return counts.hashCode();
    }

}
