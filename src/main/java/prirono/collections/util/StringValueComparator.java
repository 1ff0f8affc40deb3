/*
 * Nulls sort first; otherwise String.valueOf forms are compared case-sensitively.
 */
package prirono.collections.util;

public class StringValueComparator implements Comparison
{
    StringValueComparator()
    {
    }

    public int compare(final Object o1, final Object o2)
    {
        return (o1==o2)?0:((o1==null)?-1:((o2==null)?1:String.valueOf(o1).compareTo(String.valueOf(o2))));
    }

}
