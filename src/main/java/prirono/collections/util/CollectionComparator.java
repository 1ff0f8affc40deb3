/*
 * Orders two collections lexicographically: elements are paired in iteration order and compared
 * with the wrapped Comparison, and the first nonzero result decides.
 */
package prirono.collections.util;

public final class CollectionComparator implements Comparison
{

    private final Comparison comparator;

    public CollectionComparator(final Comparison comparator)
    {
	this.comparator = comparator;
    }

    /**
     * Compares the two collections.
     *
     * @param o1 a [[BaseCollection]]
     * @param o2 another [[BaseCollection]]
     */
    public int compare(final Object o1, final Object o2)
    {
        final CollectionCursor i1 = ((BaseCollection)o1).iterator();
        final CollectionCursor i2 = ((BaseCollection)o2).iterator();
        int result;
        while (i1.hasNext())
            {
                if (!i2.hasNext())
                    return 1;
                result = comparator.compare(i1.next(), i2.next());
                if (result!=0)
                    return result;
            }
        // If every paired element matches, the longer collection sorts after, so [1, 2] against
        // [1, 2, 3] runs out on the left and yields -1.
        if (i2.hasNext())
            result = -1;
        else
            result = 0;
        return result;
    }

}
