/*
 * Small integer helpers: clamping, minimum of three, unsigned comparison and byte difference,
 * rounded-up division, and random values from BinaryUtil's shared generator.
 */
package prirono.util;

import prirono.Log2;

public final class MathUtil {
    public static long randomLong() { return BinaryUtil.random.nextLong(); }

    public static int min3(int value1, int value2, int value3) { return Math.min(value1, Math.min(value2, value3)); }
    /**
     * Gives (right - left) mod 256: left 250 and right 4 give 10.
     */
    public static int unsignedDiff(byte left, byte right)     { return unsignedByte((byte) (right - left)); }
    public static int unsignedByte(byte value)                { return value & 0xff; }
    public static int clamp(int value, int min, int max)      { return Math.max(min, Math.min(value, max)); }

    /**
     * A non-positive range is logged and returns 0 instead of letting nextInt throw.
     */
    public static int  randomBelow(final int range) {
        if (range <= 0) {
            Log2.log((Object) ("{%]9+D" + range), 5, "{%]tAM");
            return 0;
        }
        return BinaryUtil.random.nextInt(range);
    }
    /**
     * Divides the first argument by the second, rounding up for positive values: ceilDiv(7, 2) is
     * 4.
     */
    public static int ceilDiv(int divisor, int quotient) { return (divisor + quotient -1) / quotient; }
    /**
     * Adding MIN_VALUE flips the sign bit, so signed comparison orders the values as unsigned: -1
     * (0xFFFFFFFF) counts as greater than 1.
     */
    public static boolean isGreaterUnsigned(int left, int right) { return Integer.MIN_VALUE + left > Integer.MIN_VALUE + right; }
    public static boolean isLessUnsigned(int left, int right)    { return Integer.MIN_VALUE + left < Integer.MIN_VALUE + right; }
}
