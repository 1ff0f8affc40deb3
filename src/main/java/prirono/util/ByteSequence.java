/*
 * Read-side contract for a byte buffer: index-based getters, copy and drain methods, and head,
 * tail and offset queries; ByteReader extends it with consuming reads.
 */
package prirono.util;

/**
 * a class for reading buffered fixed length byte data
 */
public abstract interface ByteSequence extends ArrayCopyable, ItemRanker, SizedSource {

  /**
   * Shared instance: a RingBuffer built over a one-byte array with 0 and 0 as its other arguments,
   * exposed as a ByteSink.
   */
  public static final ByteSink EMPTY = new RingBuffer(new byte[1], 0, 0);

  byte[] array();

  byte getByteAt(int i);

  byte[] getBytes(int offset, int i);

  int getBytes(int offset, byte[] field, int off, int len);


  int getUnsignedShortAt(int i);

  int getUnsignedByteAt(int i);

  byte[] copyBytes();

  int drainTo(ByteWriter os2);


  boolean isEmpty();

  @Override
  int read2(byte[] out, int offset);

  @Override
  int length();

  long getOffset();

  int getHead();

  int getTail();

  ByteReader view();

  boolean isWrapped();

  int readInto(byte[] target, int pos);

  RingBuffer head(int c);


  public RingBuffer sliceFrom(int offset);

  int getUnsignedMediumAt(int offset);

  String asUtf8String();

  int readIntAt(int offset);

}
