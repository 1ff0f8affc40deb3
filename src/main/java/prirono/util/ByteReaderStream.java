/*
 * Adapts a ByteInput to the InputStream API by forwarding mark, reset, available, skip and reads
 * to the wrapped reader.
 */
package prirono.util;

public final class ByteReaderStream extends BaseInputStream {
  private final ByteInput reader;

  @Override
  public boolean markSupported() {
    return reader.markSupported();
  }

  @Override
  public void reset() {
    reader.reset();

  }

  @Override
  public void mark(int readlimit) {
    // readlimit is dropped because ByteInput.mark takes no argument.
    reader.mark();
  }

  @Override
  public int available() {
    return reader.available();
  }

  @Override
  public int read(byte[] b, int off, int len) {
    return reader.read(b, off, len);
  }

  public ByteReaderStream(ByteInput reader) {
    this.reader = reader;
  }

  @Override
  public long skip(long n) {
    return reader.skip(n);
  }

  @Override
  public int read() {
    // An EndOfInputException from the single-byte read is swallowed, which leaves -1 as the
    // end-of-stream result.
    int res = -1;
    try {
      res = reader.read();
    } catch (EndOfInputException ex) {
    }

    return res;
  }

}
