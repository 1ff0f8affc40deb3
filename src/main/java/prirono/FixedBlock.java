/*
 * Fixed-size block of blockSize bytes that subclasses produce through read2. Its buffer is at
 * least twice that size: the lower half holds the current block and the upper half receives input
 * to compare against it.
 */
package prirono;

public abstract class FixedBlock
  extends SerialBlock
  implements prirono.util.ArrayCopyable
{

  protected final int capacity;
  protected final int blockSize;
  protected byte[] buffer;

  protected FixedBlock(int bufferSize, int blockSize) {
    this.capacity = bufferSize;
    this.blockSize = blockSize;
    Preconditions.checkArgument(blockSize > 0);
    if (bufferSize < blockSize) {
      Preconditions.checkArgumentMessage
        (false, bufferSize + "{%]e+8" + blockSize);
    }
    // Example: bufferSize 16 with blockSize 16 gives 32 bytes, enough for both halves.
    this.buffer = new byte[Math.max(bufferSize, blockSize * 2)];
  }

  public final int writeAllTo(prirono.util.ByteWriter sink)
  {
    this.read2(this.buffer, 0);
    return sink.writeBytes(this.buffer, 0, this.blockSize);
  }

  public final void writeTo(prirono.util.ByteSink sink)
  {
    // When the block fills the whole capacity, the sink pulls it through ArrayCopyable. Otherwise
    // the first blockSize bytes are written.
    if (this.blockSize == this.capacity) {
      sink.writeAllFrom(this);
    } else {
      this.writeAllTo(sink);
    }
  }

  public final boolean readFrom(prirono.util.ByteSource source)
  {
    boolean retval = false;
    byte[] oldEntry = this.getBytes();

    // True only when a full block is read and every byte equals the current block. Differences are
    // ORed, so the loop never exits early.
    if( source.read(this.buffer, this.blockSize, this.blockSize) == this.blockSize) {
      int diff = 0;
      for (int i = 0; i < this.blockSize; ++i) {
        diff |= oldEntry[i] ^ this.buffer[this.blockSize + i];
      }
      retval = (diff == 0);
    }
    return retval;
  }

  protected byte[] getBytes()
  {
    this.read2(this.buffer, 0);
    return this.buffer;
  }

  public final int length() {
    return this.blockSize;
  }

  /**
   * Skips input; a plain block consumes nothing and returns 0. Wrappers pass it to their inner
   * block.
   */
  public int skip(int amount) {
    return 0;
  }

































  public abstract int read2(byte[] buf, int off);
}
