/*
 * Static byte-level helpers: big-endian short, int and long packing, XOR, a multiplicative hash,
 * gzip between the project's buffer types, a clock-seeded shared Random, a null-first default
 * comparison and date formatting.
 */
package prirono.util;

import java.io.IOException;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import prirono.collections.util.Comparison;

public final class BinaryUtil {
    /**
     * Shared by MathUtil; seeding from the clock means sequences differ between runs.
     */
    public static final Random random = new Random(System.currentTimeMillis());

    /**
     * Orders Comparable values by compareTo; null sorts first. The default of ArrayUtils.sort.
     */
    public static final Comparison DEFAULT_COMPARISON = new Comparison() {
        public int compare(Object first, Object second) {
            // Identical references, including two nulls, give 0; otherwise both values must be
            // mutually Comparable, or the cast or compareTo throws.
            return first == second ? 0 : first == null ? -1 : second == null ? 1 : ((Comparable) first).compareTo(second); }};

    public static boolean equalsNullSafe(Object o1, Object o2) { return o1 == o2 || o1 != null && o2 != null && o1.equals(o2); }

    /**
     * Writes only the low 16 bits of value, high byte first.
     */
    public static void writeShort(byte[] buffer, int pos, int value) {
        buffer[pos + 0] = (byte) ((value >>> 8) & 0xff);
        buffer[pos + 1] = (byte) (value & 0xff);}

    public static void xorInto(byte[] source, final int sourceOffset, byte[] dest, final int destOffset, final int length) {
        for (int i = 0; i < length; i++) {
            dest[destOffset + i] ^= source[sourceOffset + i];
        }
    }
    /**
     * Gzips all of buf into scratch and returns scratch itself; finish writes the gzip trailer
     * before close.
     */
    public static DynamicByteBuffer gzipCompress(DynamicByteBuffer buf, DynamicByteBuffer scratch) throws IOException {
        final GZIPOutputStream zipper = new GZIPOutputStream(scratch.toOutputStream());
        buf.writeTo(zipper);
        zipper.finish();
        zipper.close();
        return scratch; }
    /**
     * Reverses writeInt; masking each byte with 0xff stops sign extension, so bytes 0x00 0x00 0x01
     * 0xFF read as 511.
     */
    public static int readInt(byte[] buf, int i) {
        return ((buf[i]     & 0xff) << 24) |
               ((buf[i + 1] & 0xff) << 16) |
               ((buf[i + 2] & 0xff) <<  8) |
                (buf[i + 3] & 0xff);
    }
    /**
     * The gzip stream is closed even when readFrom throws.
     */
    public static RingBuffer gzipDecompress(ByteReader buf, int len) throws IOException {
        RingBuffer result = new RingBuffer(buf.length());
        final GZIPInputStream zipper = new GZIPInputStream(buf.toStream());
        try {
            result.readFrom(zipper, len, true);
        } finally {
            zipper.close();
        }
        return result; }

    public static int    hashRange(byte[] buffer, int i, int len) { return hashBytes(buffer, i, len, 0); }
    /**
     * Folds signed bytes as result*17+byte starting from the given seed: bytes 1 and 2 with seed 0
     * give 19.
     */
    public static int     hashBytes(byte[] buffer, int i, int len, int result) {
        int     last = (i + len);
        for (int j = i; j < last; j++)
            result = result * 17 + buffer[j];
        return result;
    }

    /**
     * High 32 bits go first, so the eight bytes are big-endian.
     */
    public static void writeLong(byte[] buffer, int pos, long value) {
        writeInt(buffer, pos, (int) (value >> 32));
        writeInt(buffer, pos + 4, (int) value);}
    public static void writeInt(byte[] buffer, int pos, int value) {
        buffer[pos] = (byte) (0xff & (value >>> 24));
        buffer[pos + 1] = (byte) (0xff & (value >>> 16));
        buffer[pos + 2] = (byte) (0xff & (value >>> 8));
        buffer[pos + 3] = (byte) (0xff & value);}

    /**
     * Formats l through DateOnly as year-month-day, 24-hour time and zone name.
     */
    public static String formatDate(long l) {
        return new DateOnly(l).format("yyyy-MM-dd HH:mm:ss z"); }
}
