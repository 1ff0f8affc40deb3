package prirono.util;

/**
 * Whole-content operations of a byte sequence: views, searching and resizing.
 */
public interface SizedSource {
  boolean isDirect();

  /** A view of all readable bytes that shares the backing array. */
  ByteReader sliceAll();

  /** Drops up to max bytes from the write end; returns how many were dropped. */
  long dropTail(long max);

  /** A copy of the readable bytes with room for spaceNeeded more. */
  RingBuffer copyWithSpace(int spaceNeeded);

  /** @return the index of search at or after searchStart, or -1. */
  int indexOf(byte[] search, int searchStart);
}
