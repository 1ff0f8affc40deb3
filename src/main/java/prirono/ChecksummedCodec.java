/*
 * Numbers each packet with a counter that skips zero and protects the packet with a checksum
 * block. When a ByteStream is present, the packet is also XORed with a keystream.
 * writeTo(RingBuffer) handles outgoing packets and XORs after the checksum is written.
 * writeTo(ByteSink) handles incoming ones and XORs before the checksum is checked. Without a
 * stream, the counter goes straight into the block. With a stream, it goes only into the keystream
 * input.
 */
package prirono;

import prirono.util.ByteSink;
import prirono.util.BinaryUtil;
import prirono.util.EndOfInputException;
import prirono.util.ItemRanker;
import prirono.util.LocatedException;
import prirono.util.RingBuffer;

/** Checksumming abstraction for packet content
 */
public final class ChecksummedCodec
    implements Tagged {

  @Override
  public int length() {
    return block.length();
  }

  /**
   * Builds the keystream in buffer. The upper half is a template holding num at offset 4 and the
   * packet length at offset 8. Each chunk copies the template into the lower half, puts pos in its
   * first 4 bytes, runs it through stream and XORs the result over that chunk. For example, with
   * available() 16 and 40 bytes, the chunks start at 0, 16 and 32, and the last one is 8 bytes.
   */
  private void fillBlocks(ByteSink t, int num) {
    int length = stream.available();
    BinaryUtil.writeInt(buffer, length + 4, num);
    BinaryUtil.writeInt(buffer, length + 8, t.length());
    for (int pos = 0; pos < t.length(); pos += length) {
      System.arraycopy(buffer, length, buffer, 0, length);
      BinaryUtil.writeInt(buffer, 0, pos);
      stream.write(buffer, 0);
      t.xorWithKey(t.getOffset() + pos, Math.min(length, t.length() - pos), buffer);
    }
  }

  @Override
  public int writeTo(RingBuffer y) {
    int num = current;
    // With direction +1 this yields 1, 2, 3 and so on. If int wrap-around lands on 0, the loop
    // steps once more.
    do {
      current += direction;
    } while (current == 0); // skip zero
    if (stream == null) {
      writeCounter(num);
    }
    ItemRanker z = (ItemRanker) y;
    block.writeAllFrom(z);
    block.writeTo(y);
    if (stream != null) {
      fillBlocks(y, num);
    }
    return num;
  }

  @Override
  public int writeTo(ByteSink d)
      throws LocatedException {

    int num = previous;
    do {
      previous -= direction;
    } while (previous == 0); // skip zero
    // The packet must hold at least a whole checksum block before any XOR or verification.
    if (d.length() < block.length()) {
      throw new EndOfInputException("packet too short for checksum");
    }
    if (stream != null) {
      fillBlocks(d, num);
    } else {
      writeCounter(num);
    }
    if (!block.readFrom(d)) {
      throw new LocatedException("integrity checksum failed");
    }
    return num;
  }

  private void writeCounter(int num) {
    BinaryUtil.writeInt(buffer, 0, num);
    block.writeBytes(buffer, 0, 4);
  }

  private final int direction; // -1 or +1
  private int current, previous;
  private final SerialBlock block;
  private final ByteStream stream;
  private final byte[] buffer;
  final String name;

  private ChecksummedCodec(int direction,
      SerialBlock block,
      ByteStream stream,
      String name) {

    this.direction = direction > 0 ? 1 : -1;
    this.current = this.direction;
    this.previous = -this.direction;
    this.block = block;
    this.stream = stream;
    // Without a stream, 4 bytes are enough for writeCounter. With a stream, the buffer is twice
    // available() so it can hold both the working copy and the template.
    this.buffer = new byte[stream == null ? 4 : stream.available() * 2];
    this.name = name;
  }

  ChecksummedCodec(int direction,
      SerialBlock block,
      ByteStream stream,
      String name,
      ChecksummedCodec unused) {
    this(direction, block, stream, name);
  }

}
