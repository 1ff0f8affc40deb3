package prirono.util;

/**
 * Stream-style reading of bytes, as ByteReaderStream exposes it to an InputStream user.
 */
public interface ByteInput extends ByteSource {
  /** The next byte as 0..255; end of input is reported by EndOfInputException, not -1. */
  int read() throws EndOfInputException;

  /** @return the number of bytes read, or -1 at the end. */
  int read(byte[] b);

  /** @return the number of bytes read, or -1 at the end. */
  int read(byte[] b, int off, int len);

  long skip(long n);

  int available();

  void mark();

  /** Returns to the position of the last mark. */
  void reset();

  boolean markSupported();
}
