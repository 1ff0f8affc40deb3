/*
 * Compares two Integer objects numerically by unboxing them; a null argument throws
 * NullPointerException.
 */
package prirono.collections.util;

public class IntegerComparator implements Comparison
{

    IntegerComparator()
    {
    }

    public int compare(final Object o1, final Object o2)
    {
	final int i1 = (Integer)o1;
	final int i2 = (Integer)o2;
	return Comparisons.compareInt(i1, i2);
    }

}
