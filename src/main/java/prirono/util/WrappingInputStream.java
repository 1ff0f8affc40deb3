package prirono.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream as a BaseInputStream, delegating every call to the
 * wrapped stream.
 * 
 *
 */
public final class WrappingInputStream extends BaseInputStream {


  /**
   * Every call is delegated, including read(), skip and available. The single-byte and single-read
   * defaults of BaseInputStream are therefore never used here.
   */
  private final InputStream wrapped;

  /**
   * Wraps an {@link InputStream} in a WrappingInputStream.
   * 
   * @param in The InputStream to wrap.
   * @return A WrappingInputStream.
   */
  public static BaseInputStream wrap(InputStream in) {
    // The constructor is private, so wrap is the only way to create one.
    return new WrappingInputStream(in);
  }

  /**
   * Mark support of the wrapped stream.
   * 
   */
  @Override
  public boolean markSupported() {
    return wrapped.markSupported();
  }


  /**
   * Marks the wrapped stream.
   */
  @Override
  public void mark(int readlimit) {
    wrapped.mark(readlimit);
  }

  /**
   * Resets the wrapped stream.
   * 
   * @throws IOException
   */
  @Override
  public void reset() throws IOException {
    wrapped.reset();
  }

  /**
   * Reads a configured number of bytes from a stream.
   * 
   * @param b A byte array to read into.
   * @param off The offset where read bytes should begin.
   * @param len The maximum number of bytes to be read in this operation.
   * @return The number of bytes read.
   * @throws IOException
   */
  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return wrapped.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    return wrapped.skip(n);
  }

  @Override
  public void close() throws IOException {
    // Closing this stream closes the wrapped stream.
    wrapped.close();

  }

  private WrappingInputStream(InputStream in) {
    wrapped = in;
  }

  @Override
  public int read() throws IOException {
    return wrapped.read();
  }

  @Override
  public int available() throws IOException {
    return wrapped.available();
  }

}
