/*
 * Sorted set kept as the keys of a RedBlackTree ordered by the given Comparison; each member maps
 * to the PRESENT sentinel, so tree results tell presence. Order, equality and membership all
 * follow the comparator, not equals.
 */
package prirono.collections.util;

public final class RedBlackSet implements ObjectSequence
{
    private static final Object PRESENT = new Object();
    private final RedBlackTree tree;

    public RedBlackSet(final Comparison comparator)
    {
        tree = new RedBlackTree(comparator);
    }

    public boolean add(final Object o)
    {
	// Adding a member the comparator deems equal to a present one returns false and keeps the
	// stored key, since the tree replaces only the value.
	return tree.put(o, PRESENT)==null;
    }

    public void clear()
    {
        tree.clear();
    }

    public boolean removeKey(final Object o)
    {
        return tree.remove(o)!=null;
    }

    public boolean containsKey(final Object o)
    {
        return tree.containsKey(o);
    }

    public ListIteratorView iterator3()
    {
        return tree.first();
    }

    public Object last()
    {
	// Largest member by the comparator; the tree throws NoSuchElementException when empty.
	return tree.lastKey();
    }

    public boolean isEmpty()
    {
	return tree.isEmpty();
    }

    public int size()
    {
	return tree.size();
    }

    public int copyKeys(final Object[] a)
    {
        return tree.copyKeysTo(a, 0);
    }

    public Object[] toArray()
    {
        return tree.toArray();
    }

    public boolean equals(final Object o)
    {
        return ((o==null)||(!(o instanceof RedBlackSet)))?false:tree.equals(((RedBlackSet)o).tree);
    }

    public boolean addAll(final BaseCollection itc)
    {
	boolean changed = false;
	CollectionCursor i = itc.iterator();
	while (i.hasNext())
	    changed |= add(i.next());
        return changed;
    }

    /**
     * Removes every member of itc; true if any was present.
     */
    public boolean removeAll(final BaseCollection itc)
    {
	boolean changed = false;
	CollectionCursor i = itc.iterator();
	while (i.hasNext())
	    changed |= removeKey(i.next());
        return changed;
    }

    public CollectionCursor iterator()
    {
        return iterator3();
    }

    public Object firstKey()
    {
        return tree.firstKey();
    }

}
