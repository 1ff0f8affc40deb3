package prirono.util;

/**
 * Static helper methods dealing entirely with bit-level
 * representation of values.
 */
public final class BitUtil {
    /**
     * Reverse the bits of an integer with the given number
     * of result bits.
     *
     * @param n value.
     * @param bits number of result bits.
     *
     * @return the reversed bit value.
     */
    public static int reverseBits(int n, int bits) {
        // Swaps halves, bytes, nibbles, pairs and then single bits, and keeps the top bits.
        // Example: reverseBits(1,4) is 8. A bits value of 0 returns all 32 bits.
        n = (n << 16) | (n >>> 16) & 0xFFFF;
        n = ((n << 8) & 0xff00ff00) | ((n >>> 8) & 0x00ff00ff);
        n = ((n << 4) & 0xf0f0f0f0) | ((n >>> 4) & 0x0f0f0f0f);
        n = ((n << 2) & 0xcccccccc) | ((n >>> 2) & 0x33333333);
        n = ((n << 1) & 0xaaaaaaaa) | ((n >>> 1) & 0x55555555);
        return n >>> 32-bits;
    }

    /**
     * Returns the index of the highest set bit.
     *
     * @param i the value.
     * @return the index of the highest set bit, or -1 if the value is zero.
     */
    public static int highestBitIndex(int i) {
        // Binary search for the highest set bit, with n summing the leading zeros found. Example:
        // 1 returns 0, and negatives return 31.
        if (i == 0) return -1;
        int n = 0;
        if ((i&0xFFFF0000) == 0) { n = 16; i = i<<16; }
        if ((i&0xFF000000) == 0) { n = n|8;  i = i<<8; }
        if ((i&0xF0000000) == 0) { n = n|4;  i = i<<4; }
        if ((i&0xC0000000) == 0) { n = n|2;  i = i<<2; }
        return (i&0x80000000) == 0 ? 30-n : 31-n;
    }

    /**
     * Number of bits.
     *
     * @param l the value.
     */
    public static int bitCount(long l) {
        int sum = 0;
        // The unsigned shift also ends the loop for negative values, within 64 passes.
        while (l!=0) {
            sum += l&1;
            l >>>= 1;
        }
        return sum;
    }
}
