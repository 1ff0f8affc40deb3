package prirono.util;

/**
 * a class for reading buffered fixed length byte data
 */
public abstract interface ByteReader extends ByteSequence, ByteInput {


  /**
   * Read bytes into the specified byte array.
   *
   * @param b a byte array.
   * @return the number of bytes read, or <code>-1</code> at the end of the
   *         stream.
   */
  @Override
  public int read(byte b[]);

  /**
   * Read bytes into a portion of a byte array.
   *
   * @param b a byte array.
   * @param off the start offset of the data.
   * @param len the maximum number of bytes to read.
   * @return the number of bytes read, or <code>-1</code> at the end of the
   *         stream.
   */
  @Override
  public int read(byte b[], int off, int len);


  /**
   * Skip the specified number of bytes.
   *
   * @param n the number of bytes to skip.
   * @return the number of bytes skipped.
   */
  @Override
  public long skip(long n);


  public boolean seek(long pos);

  @Override
  public long getOffset();

  /**
   * Read the specified number of bytes.
   * 
   * @param i the number of bytes to read.
   * 
   * @return byte[] containing the bytes.
   */
  public byte[] readBytes(int i) throws EndOfInputException;


  public String readString(int s) throws EndOfInputException;

  /**
   * Read all readable bytes.
   * 
   * @return the byte array.
   */
  public byte[] toByteArray();

  /**
   * Read an 8 bit value.
   * 
   * @return the 8 bit value.
   */
  public byte readByte() throws EndOfInputException;

  /**
   * Unlike read(byte[]), which returns -1 at end, this declares EndOfInputException.
   */
  @Override
  public int read() throws EndOfInputException;


  /**
   * Read a 16 bit value.
   * 
   * @return the 16 bit value.
   */
  public short readShort() throws EndOfInputException;

  /**
   * Read a 16 bit value.
   * 
   * @return the 16 bit value.
   */
  public int readUnsignedShort() throws EndOfInputException;

  /**
   * readInt, readLong and readPrefixedString report short input only through EndOfInputException.
   */
  public int readInt() throws EndOfInputException;

  public long readLong() throws EndOfInputException;


  public String readPrefixedString() throws EndOfInputException;

  /**
   * The returned stream's read() turns EndOfInputException into -1.
   */
  public ByteReaderStream toStream();



  public int capacity();

  /**
   * Reads a slice of at most max bytes into a new buffer; null when nothing is readable.
   */
  default RingBuffer readSlice(int max) {
    return isEmpty() ? null : readLimited(max);
  }

  /**
   * Reads at most max bytes into a new buffer.
   */
  default RingBuffer readLimited(int max) {
    byte[] bytes = new byte[Math.max(0, Math.min(max, length()))];
    read(bytes, 0, bytes.length);
    return new RingBuffer(bytes);
  }

  /**
   * Reads one token: a length-prefixed UTF-8 string.
   */
  default String readToken() throws EndOfInputException {
    return readPrefixedString();
  }

  /**
   * The readable bytes as hex values, without consuming them.
   */
  default String dump() {
    return StringFormat.hexArrayToString(getBytes(0, length()), 0, length());
  }

  /**
   * Hands this reader's readable bytes on to target, appended after what it holds.
   */
  default void accept(RingBuffer target) {
    target.appendFrom(this);
  }
}
