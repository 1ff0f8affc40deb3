/*
 * Compares boxed Long values numerically; identical references are equal and a null sorts before
 * any non-null value.
 */
package prirono.collections.util;

public class LongComparator implements Comparison
{
    LongComparator()
    {
    }

    public int compare(final Object o1, final Object o2)
    {
        if (o1==o2)
            return 0;
        else if (o1==null)
            return -1;
        else if (o2==null)
            return 1;
        final long i1 = (Long)o1;
        final long i2 = (Long)o2;
        return Comparisons.compareLong(i1, i2);
    }

}
