/*
 * Every operation delegates to one private ObjectHashMap whose keys are the members; the map's
 * emptiness, size, key copying, iteration, hashing and equality stand for the set's.
 */
package prirono.collections.util;

/**
 * Hash set on ObjectHashMap. Each member maps to PRESENT, so the results of put and remove tell
 * whether the member was there.
 */
public final class ObjectSet implements ObjectSequence
{
    private static final Object PRESENT = new Object();
    private final ObjectHashMap map;

    public ObjectSet(final int initialCapacity)
    {
	map = new ObjectHashMap(initialCapacity);
    }

    public ObjectSet()
    {
	map = new ObjectHashMap();
    }

    public boolean add(final Object o)
    {
	return map.put(o, PRESENT)==null;
    }

    /**
     * Takes whatever key the map reports first and removes it, so which member goes depends on the
     * map's order.
     */
    public Object removeFirst()
    {
        Object key = map.firstKey();
        map.remove(key);
	return key;
    }

    public boolean removeKey(final Object o)
    {
	return map.remove(o)!=null;
    }

    public boolean containsKey(final Object o)
    {
	return map.containsKey(o);
    }

    public boolean isEmpty()
    {
	return map.isEmpty();
    }

    public int size()
    {
	return map.size();
    }

    public int copyKeys(final Object[] a)
    {
	return map.copyKeysInto(a, 0);
    }

    public boolean addAll(final Object[] a)
    {
	boolean changed = false;
    	for (int i = 0; i<a.length; i++)
    	    {
    	        // The non-short-circuit |= still adds every element and reports true if any was
    	        // new; adding [x, x] to an empty set returns true and leaves one member.
    	        changed |= add(a[i]);
    	    }
        return changed;
    }

    public boolean addAll(final BaseCollection itc)
    {
	boolean changed = false;
	CollectionCursor i = itc.iterator();
	while (i.hasNext())
	    changed |= add(i.next());
        return changed;
    }

    public Object firstKey()
    {
        return map.firstKey();
    }

    public ListIteratorView iterator4()
    {
	return map.first();
    }

    public Object[] toArray()
    {
	return map.toArray();
    }

    public CollectionCursor iterator()
    {
        return iterator4();
    }

    public int hashCode()
    {
	return map.hashCode();
    }

    public boolean equals(final Object o)
    {
        // Only another ObjectSet can be equal, and then only if the backing maps are equal.
        return (!(o instanceof ObjectSet))?false:map.equals(((ObjectSet)o).map);
    }

}
