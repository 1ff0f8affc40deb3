package prirono.util;

/**
 * A readable byte store with bulk reads, skipping and a mark to go back to.
 */
public interface ByteStore extends ByteSource {
  @Override
  int read() throws EndOfInputException;

  int read(byte[] arr);

  int read(byte[] arr, int off, int len);

  long skipLong(long n);

  int available();

  boolean isReadable();

  void mark();

  void resetToMark();
}
