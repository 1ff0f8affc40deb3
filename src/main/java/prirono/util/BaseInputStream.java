/*
 * Abstract InputStream where subclasses supply only the ranged read; single-byte read, whole-array
 * read and skip all go through it.
 */
package prirono.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base input stream built on read(byte[], int, int).
 *
 */
public abstract class BaseInputStream extends InputStream {
  @Override
  public abstract int read(byte b[], int off, int len) throws IOException;

  @Override
  public long skip(long n) throws IOException {
    long r = 0;
    if (n > 0) {
      // The scratch array holds at most 32000 bytes and is read once, so one call may skip fewer
      // than n; a negative read result is reported as 0.
      byte[] dummy = new byte[n < 32000 ? (int) n : 32000];
      r = Math.max(0, read(dummy, 0, dummy.length));
    }
    return r;
  }

  @Override
  public int read() throws IOException {
    byte[] c = new byte[1];
    return (read(c, 0, 1) < 0) ? -1 : ((int) c[0] & 255);
  }


  @Override
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

}
