package prirono.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import prirono.Preconditions;

/**
 * pos == -1 marks end of stream. While a mark is set, the marked byte sits at buffer[0].
 */
public final class ReadAheadInputStream extends FilterInputStream {

  /**
   * The internal buffer array where the data is stored.
   */
  protected byte buffer[];

  /**
   * The index one greater than the index of the last valid byte in the buffer.
   * This value is always in the range <code>0</code> through
   * <code>buffer.length</code>; elements <code>buffer[0]</code> through
   * <code>buffer[count-1]
   * </code>contain buffered input data obtained from the underlying input stream.
   */
  protected int count;

  /**
   * The current position in the buffer. This is the index of the next character
   * to be read from the <code>buffer</code> array, or <code>-1</code> once the
   * end of the stream has been reached.
   * <p>
   * If it is less than <code>count</code>, then <code>buffer[pos]</code> is the
   * next byte to be supplied as input; if it is equal to <code>count</code>,
   * then the next <code>read</code> or <code>skip</code> operation will require
   * more bytes to be read from the contained input stream.
   */
  protected int pos = 0;

  /**
   * True while buffer[0..count) holds the bytes from the mark on. Any refill from index 0 clears
   * it.
   */
  protected boolean markSet = false;

  protected final BooleanFlag closeLock = new BooleanFlag(true);

  /**
   * True after the underlying stream reports end. A later reset with a mark still set moves pos
   * back to 0.
   */
  public boolean isEnded() {
    return pos == -1;
  }

  /**
   * read until, and include, c
   * 
   * @param buffer
   * @param c
   * @throws IOException
   */
  public void readUntil(DynamicByteBuffer buffer, char c) throws IOException {
    if (isClosed()) {
      throw new IOException("BufInputRead is closed");
    } else {
      // Copies bytes up to and including the first byte equal to c. At end of stream, whatever was
      // already copied stays in buffer and no error is raised.
      while (pos != -1) { // we are not at end
        int i;
        for (i = pos; i < count; i++)
          if (this.buffer[i] == c) { // found end
            int len = i - pos + 1;
            buffer.writeBytes(this.buffer, pos, len);
            pos += len;
            return;
          }
        // The scanned part must be flushed before refilling, because fill(0) overwrites from index
        // 0.
        if (i != this.pos) {
          buffer.writeBytes(this.buffer, this.pos, i - this.pos);
        }
        // need more data
        if (fill(0) < 0) {
          pos = -1;// end of stream
          break;
        } else {
          pos = 0;
          markSet = false;
        }
      }
    }

  }

  public boolean isClosed() {
    return !closeLock.get();
  }

  /**
   * Skips <code>n</code> bytes of input from this buffered input stream. Fewer
   * bytes might be skipped if the end of the input stream is reached.
   *
   * @param n the number of bytes to be skipped.
   * @return the actual number of bytes skipped.
   * @exception IOException if an I/O error occurs, or the stream is closed.
   */
  @Override
  public long skip(long n) throws IOException {
    long dataAvail;
    if (isClosed()) {
      throw new IOException("BufInputRead is closed");
    } else if (pos == -1) {
      n = 0;
    } else if (pos + n <= count) {
      pos += n;
    } else {
      // The skip goes past the buffer, so the buffer is discarded, the mark dropped and the rest
      // skipped in the underlying stream. For example pos 2, count 10, n 20 takes 8 from the
      // buffer and asks in for 12.
      dataAvail = count - pos;
      markSet = false;
      pos = 0;
      count = 0;
      long left = in.skip(n - dataAvail);
      // A negative result is treated as end of stream, so only the buffered bytes count.
      if (left < 0) {
        pos = -1;
        n = dataAvail;
      } else {
        n = dataAvail + left;
      }
    }
    return n;
  }

  /**
   * See the general contract of the <code>markSupported</code> method of
   * <code>InputStream</code>.
   * 
   * @return <code>true</code>.
   */
  @Override
  public boolean markSupported() {
    return true;
  }


  /**
   * Creates a stream with the specified buffer size.
   *
   * @param in the underlying input stream.
   * @param size the buffer size.
   */
  public ReadAheadInputStream(InputStream in, int size) {
    super(in);
    // Failures go through Preconditions with a false condition. in must be non-null and size at
    // least 1.
    if (in == null) {
      Preconditions.checkArgumentMessage(false, "{%]YHI");
    }
    if (size <= 0) {
      Preconditions.checkArgumentMessage(false, "{%]6pN");
    }
    buffer = new byte[size];
    count = 0;
  }

  /**
   * Reads once into buffer[pos..length) and sets count to pos + n. At end it returns -1 and leaves
   * count unchanged.
   */
  private int fill(int pos) throws IOException {
    int r = -1;
    int n = in.read(buffer, pos, buffer.length - pos);
    if (n != -1) {
      count = pos + n;
      r = n;
    }
    return r;
  }

  /**
   * Returns an estimate of the number of bytes that can be read (or skipped over)
   * from this input stream without blocking by the next caller of a method for
   * this input stream. The next caller might be the same thread or another
   * thread.
   *
   * @return an estimate of the number of bytes that can be read (or skipped over)
   *         from this input stream without blocking.
   * @exception IOException if an I/O error occurs.
   */
  @Override
  public int available() throws IOException {
    // Buffered bytes plus the underlying estimate, or 0 after end of stream.
    return (pos == -1) ? 0 : count - pos + in.available();
  }

  /**
   * See the general contract of the <code>reset</code> method of
   * <code>InputStream</code>.
   *
   * @exception IOException if this buffered input stream has been closed by
   *                        invoking its {@link #close()} method, or if no mark
   *                        is set.
   */
  @Override
  public void reset() throws IOException {
    if (isClosed()) {
      throw new IOException("BufInputRead is closed");
    } else if (!markSet) {
      throw new IOException("Mark position invalid");
    } else {
      // The marked byte is always at index 0, because mark compacts the buffer.
      pos = 0;
    }
  }

  /**
   * See the general contract of the <code>mark</code> method of
   * <code>InputStream</code>.
   *
   * @param readlimit the maximum limit of bytes that can be read before the mark
   *                  position becomes invalid.
   */
  @Override
  public void mark(int readlimit) {
    // Shifts unread bytes to the front so the mark is at index 0. For example pos 3, count 10
    // moves 7 bytes and leaves count 7. Has no effect after end of stream.
    if (pos != -1) {
      if (pos > 0) {
        System.arraycopy(buffer, pos, buffer, 0, count - pos);
        count -= pos;
        pos = 0;
      }
      markSet = true;
    }
  }

  /**
   * Reads the next byte of data from this buffered input stream. If no byte is
   * available because the end of the stream has been reached, the value
   * <code>-1</code> is returned.
   * <p>
   *
   * This method returns the buffered data, filling the buffer first with data
   * from the contained stream if necessary.
   *
   * @return the next byte of data, or <code>-1</code> if the end of the stream is
   *         reached.
   * @exception IOException if this buffered input stream has been closed by
   *                        invoking its {@link #close()} method, or an I/O error
   *                        occurs
   */
  @Override
  public int read() throws IOException {
    int r = -1;
    if (isClosed()) {
      throw new IOException("BufInputRead is closed");
    } else if (pos != -1) {
      while (pos >= count) {
        // With a mark set, new data is appended after the existing bytes so reset still works. The
        // count < length check avoids a zero-length fill, which would return 0 and never leave the
        // loop.
        if (markSet && count < buffer.length) {
          if (fill(count) == -1) {
            pos = -1;
            return r;
          }
        } else {
          // With no mark or a full buffer, the buffer is reused from 0 and the mark is dropped.
          if (fill(0) == -1) {
            pos = -1;
            return r;
          }
          markSet = false;
          pos = 0;
        }
      }
      // The mask gives 0..255, so byte 0xFF is not returned as -1.
      r = buffer[pos++] & 0xff;
    }
    return r;
  }

  /**
   * Reads bytes from this byte-input stream into the specified byte array,
   * starting at the given offset. Buffered bytes are returned first; a request
   * larger than the buffer reads directly from the underlying stream, otherwise
   * the buffer is refilled once.
   *
   * @param b the buffer into which the data is read.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes read.
   * @return the number of bytes read, or <code>-1</code> if the end of the stream
   *         has been reached.
   * @exception IOException if this buffered input stream has been closed by
   *                        invoking its {@link #close()} method, or an I/O error
   *                        occurs.
   */
  @Override
  public int read(byte b[], int off, int len) throws IOException {
    int r = -1;
    if (isClosed()) {
      throw new IOException("BufInputRead is closed");
    } else if (pos != -1) {
      if (pos + len <= count) {
        System.arraycopy(buffer, pos, b, off, len);
        pos += len;
        r = len;
      } else {
        // Buffered bytes are copied first. The mark is dropped because the buffer is about to be
        // reused or bypassed.
        int avail = count - pos;
        System.arraycopy(buffer, pos, b, off, avail);
        markSet = false;
        pos = 0;
        count = 0;
        // A remainder at least the buffer size goes straight into b. For example buffer 8, avail
        // 2, len 20 reads 18 directly.
        if (len - avail >= buffer.length) {
          int n = in.read(b, off + avail, len - avail);
          // At end, the buffered part is returned if there is any, otherwise -1.
          if (n < 0) {
            pos = -1;
            if (avail != 0) {
              r = avail;
            }
          } else {
            r = avail + n;
          }
        } else {
          if (fill(0) < 0) {
            pos = -1;
            if (avail != 0) {
              r = avail;
            }
          } else if (len - avail >= count - pos) {
            System.arraycopy(buffer, pos, b, off + avail, count - pos);
            r = avail + count - pos;
            pos = count;
          } else {
            System.arraycopy(buffer, pos, b, off + avail, len - avail);
            pos += len - avail;
            r = len;
          }
        }
      }
    }
    return r;
  }


  /**
   * Closes this buffered input stream and releases any system resources
   * associated with the stream.
   */
  @Override
  public void close() {
    // super.close runs only when tryClose returns true. Its IOException is discarded, so close
    // never throws.
    if (closeLock.getAndSet(false)) {
      try {
        super.close();
      } catch (IOException e) {
      }
    }
  }

}
