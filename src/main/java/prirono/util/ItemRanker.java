package prirono.util;

/**
 * Maps a RankedItem to an int rank.
 */
public interface ItemRanker {
    /**
     * Returns a rank for the given item.
     */
    int rank(ByteWriter item);
}
