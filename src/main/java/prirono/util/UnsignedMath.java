package prirono.util;

public final class UnsignedMath {
    /**
     * Compares two values as unsigned integers.
     * 
     * @return true if a is less than b when both are read as unsigned.
     */
    public static boolean isUnsignedLess(int a, int b) {
        // Flipping the sign bit maps unsigned order onto signed order, so -1 becomes the largest
        // value.
        return (a ^ 0x8000_0000) < (0x8000_0000 ^ b);
    }
}
