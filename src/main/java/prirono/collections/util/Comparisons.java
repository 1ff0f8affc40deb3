/*
 * Shared Comparison singletons, plus static helpers that compare strings without regard to case
 * and compare numbers by sign.
 */
package prirono.collections.util;

import prirono.util.UnsignedMath;

public final class Comparisons
{

    public static final Comparison INTEGER_ORDER = new IntegerComparator();
    public static final Comparison LONG_ORDER = new LongComparator();
    public static final Comparison STRING_ORDER = new StringValueComparator();
    public static final Comparison TO_STRING_ORDER = new ToStringComparator();
    public static final Comparison UNDERSCORE_ORDER = new CharSeparatedComparator('_');

    public static final int compareIgnoreCase(final String s1, final String s2)
    {
        if (s1==s2)
            return 0;
        else if (s1==null)
            return -1;
        else if (s2==null)
            return 1;
        int limit = Math.min(s1.length(), s2.length());
        for (int i = 0; i<limit; i++)
            {
                char c1 = s1.charAt(i);
                char c2 = s2.charAt(i);
                // Characters match if they are equal or equal once lowercased; otherwise their
                // uppercased forms decide, so 'a' against 'B' gives 'A' minus 'B', which is -1.
                if ((c1==c2)||(Character.toLowerCase(c1)==Character.toLowerCase(c2)))
                    continue;
                c1 = Character.toUpperCase(c1);
                c2 = Character.toUpperCase(c2);
                if (c1!=c2)
                    return c1-c2;
            }
        // When one string is a prefix of the other, the shorter sorts first by the length
        // difference.
        return s1.length()-s2.length();
    }

    public static int compareUnsigned(final int x, final int y)
    {
        // Checks isUnsignedLess both ways, giving -1, 1 or 0.
        return UnsignedMath.isUnsignedLess(x, y)?-1:UnsignedMath.isUnsignedLess(y, x)?1:0;
    }

    public static int compareLong(final long x, final long y)
    {
        // Returns only -1, 0 or 1 from comparisons, so unlike subtraction it cannot overflow for
        // distant values.
        return (x<y)?-1:((x>y)?1:0);
    }

    public static int compareInt(final int x, final int y)
    {
        return (x<y)?-1:((x>y)?1:0);
    }

}
