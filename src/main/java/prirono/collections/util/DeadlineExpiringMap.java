package prirono.collections.util;

import prirono.Preconditions;
import prirono.TimeSource;
import prirono.util.Locator;
import prirono.util.LocatorHeap;
import prirono.util.ObjectPair;

/**
 * values maps each key to its heap entry, whose heap key is the expiry time and whose value is the
 * (key, value) pair. Both structures must always hold the same number of entries.
 */
public final class DeadlineExpiringMap implements MapCollection
{
    private final LocatorHeap index = new LocatorHeap(Comparisons.LONG_ORDER);
    private final ObjectHashMap values = new ObjectHashMap();
    private final TimeSource clock;

    public DeadlineExpiringMap(final TimeSource clock)
    {
	this.clock = clock;
    }

    public final void put(final Object key, final Object value, final long expiryTimeSystemNanos)
    {
	// Removing first keeps exactly one heap entry per key, and also expires due entries.
	removeKey(key); // remove old entry if present
	Locator iq = index.insert(new Long(expiryTimeSystemNanos), new ObjectPair(key, value));
	values.put(key, iq);
    }

    public final Object removeKey(final Object key)
    {
	expireEntries();
	Locator iq = (Locator)values.remove(key);
	if (iq==null)
	    return null;
	ObjectPair pair = (ObjectPair)iq.getValue();
	index.remove(iq);
	return pair.second;
    }

    public final boolean isEmpty()
    {
	return values.isEmpty();
    }

    public final Object firstKey()
    {
	expireEntries();
	return values.firstKey();
    }

    public final Object[] toArray()
    {
	expireEntries();
	return values.toArray();
    }

    public final Object transform(final Object key)
    {
	expireEntries();
	final Object entry = values.transform(key);
	final Object result;
	if (entry==null)
	    result = null;
	else
	    {
		result = unwrapValue(entry);
	    }
	return result;
    }

    public final int copyKeys(final Object[] a)
    {
	expireEntries();
	return values.copyKeys(a);
    }

    /**
     * size and isEmpty do not expire entries first, so they can count entries that are already
     * due.
     */
    public final int size()
    {
	return values.size();
    }

    public final boolean containsKey(final Object key)
    {
	expireEntries();
	return values.containsKey(key);
    }

    public final BidirectionalIterator listIterator()
    {
	expireEntries();
	return new TransformedIterator(this);
    }

    public final BidirectionalIterator reverseIterator()
    {
	return listIterator();
    }

    public final CollectionCursor iterator()
    {
	return listIterator();
    }

    public final void expireEntries()
    {
	// Fails if the heap and the map disagree in size.
	Preconditions.checkArgument(index.size()==values.size());
	// Heap entries are removed earliest first while their time is not greater than this clock
	// reading; an entry whose time equals the reading is expired.
	long systemNanos = System.nanoTime();
	while (!index.isEmpty())
	    {
		Locator entry = index.top();
		if ((Long)entry.getKey()>systemNanos)
		    break;
		Object key = ((ObjectPair)entry.getValue()).first;
		index.remove(entry);
		values.remove(key);
	    }
    }

    //-- TransformedIterator support:
    static Object valueOfEntry(final Object entry)
    {
	return unwrapValue(entry);
    }

    private static Object unwrapValue(final Object o)
    {
	// The map's values are heap entries, and the caller's value is the second item of the pair
	// each entry holds.
	return ((ObjectPair)((Locator)o).getValue()).second;
    }

    static LocatorHeap heapOf(final DeadlineExpiringMap map)
    {
	return map.index;
    }

    static ObjectHashMap valuesOf(final DeadlineExpiringMap map)
    {
	return map.values;
    }

}
