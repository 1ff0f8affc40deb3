package prirono.util;

/**
 * Source of bytes that can write all of them into a ByteWriter.
 */
public interface ItemRanker {
    /**
     * Writes all the bytes into the target and returns their count.
     */
    int writeAllTo(ByteWriter item);
}
