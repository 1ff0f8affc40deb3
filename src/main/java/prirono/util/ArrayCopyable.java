package prirono.util;

/**
 * Adds a bulk read into a byte array and a length to CollectionCursor.
 */
public interface ArrayCopyable extends ItemRanker
{
    int read2(byte[] data, int offset);

    int length();
}
