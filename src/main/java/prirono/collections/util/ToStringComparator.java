/*
 * Nulls sort first; otherwise the toString results are compared through compareIgnoreCase.
 */
package prirono.collections.util;

public class ToStringComparator implements Comparison
{
    ToStringComparator()
    {
    }

    public int compare(final Object o1, final Object o2)
    {
        return (o1==o2)?0:((o1==null)?-1:((o2==null)?1:Comparisons.compareIgnoreCase(o1.toString(), o2.toString())));
    }

}
