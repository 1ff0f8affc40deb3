package prirono;

import prirono.collections.util.ObjectSet;
import prirono.util.ArrayUtils;
import prirono.util.BitUtil;
import prirono.util.LongList;
import prirono.util.StringFormat;
import prirono.util.TextBuffer;

/**
 * Keeps track of received data in a buffer where previous data is overwritten.
 */

public final class
  ReceiveWindow
{
  private final ObjectSet receivedSet = new ObjectSet(2);

  private final LongList spareBitmap = new LongList(0);

  private final long blockSize;

  private final int capacity;

  /**
   * Lowest block index for which data has not yet been received.
   */

  private long low;

  /**
   * Upper limit (exclusive) of the block indices accepted.
   */

  private long high;

  /**
   * One past the greatest received block index.
   */

  private long maxReceived;

  /**
   * Not all uses keep track of missing blocks.
   */

  private LongList missingSink;

  /**
   * Recently received block indices.
   */

  private final LongList sequence;

  private boolean countingEnabled;

  private String label;

  private ConnectionOptions owner;

  /**
   * Moves low past received blocks and, while below until, past missing ones too, counting and
   * recording each missing one. With counting enabled, high moves along with low, so the span
   * stays fixed. Stops only at a missing block at or above until.
   */
  private int
    skipReceived(
      final long until)
  {
    int result = 0;

    while (true)
    {
      if (receivedSet.containsKey(low))
      {
        ++low;

        if (countingEnabled)
        {
          ++high;
        }

        continue;
      }

      if (low >= until)
      {
        return result;
      }

      if (owner.reliable)
      {
        Log2.log((Object) (owner.name + " " + label + "{%]EMj" + low + "{%]8lw" + describe()), 15, "{%]sOb");
      }

      ++result;

      if (missingSink != null)
      {
        missingSink.add(low);
      }

      ++low;

      if (countingEnabled)
      {
        ++high;
      }
    }
  }

  /**
   * Retrieves and clears set of missing blocks. Requires missing blocks to be tracked.
   */

  public LongList
    drainMissing()
  {
    if (missingSink == null)
    {
      // Fails when the window was created without tracking missing blocks.
      Preconditions.checkArgumentMessage(false, "{%]y05");
    }

    LongList result;

    // When nothing is missing, the one shared spareBitmap is returned instead of a new list.
    // Changing it would affect later calls.
    if (missingSink.isEmpty())
    {
      result = spareBitmap;
    }
    else
    {
      result = missingSink;
      missingSink = new LongList(16);
    }

    return result;
  }

  /**
   * Moves the upper limit.
   *
   * @param block New upper limit; may not be below the current one.
   */

  public void
    setUpper(
      final long block)
  {
    Preconditions.checkArgument(block >= high);
    this.high = block;
  }

  /**
   * @return Number of blocks newly found missing.
   */

  public int
    receive(
      final long blockIndex,
      final boolean ignoreLowerLimit)
  {
    if (blockIndex < 0 || blockIndex >= blockSize)
    {
      return 0;
    }

    // blockIndex is an index modulo blockSize, mapped to the first absolute index at or above low.
    // Example: blockSize 8, low 13, blockIndex 2 gives 8 + 2 = 10, which is below 13, so 18.
    long partIndex = (low & ~(blockSize - 1)) + blockIndex;

    if (partIndex < low)
    {
      partIndex += blockSize;
    }

    // Blocks outside the window from low to high are ignored and count nothing.
    if (partIndex < low || partIndex >= high)
    {
      return 0;
    }

    maxReceived = Math.max(maxReceived, partIndex + 1);

    // With ignoreLowerLimit set, the block updates maxReceived and the recent list but not the
    // received set, so skipReceived still treats it as missing.
    if (ignoreLowerLimit == false)
    {
      receivedSet.add(new Long(partIndex));
    }

    // Keeps at most capacity recent indices by dropping the oldest.
    if (sequence.getSize() == capacity)
    {
      sequence.removeFirst();
    }

    sequence.add(partIndex);

    final long miniOutstanding = minOutstanding();

    // Blocks below the lowest recently received index are declared missing.
    return skipReceived(miniOutstanding == Long.MAX_VALUE ? 0 : miniOutstanding);
  }

  /**
   * Creates new receive window.
   *
   * @param lowerLimitIndex Lowest block index tracked.
   * @param blockSize Needs to be a power of 2.
   */

  public
    ReceiveWindow(
      final int capacity,
      final long lowerLimitIndex,
      final long blockSize,
      final boolean missing,
      final boolean countingEnabled,
      final String name,
      final ConnectionOptions options)
  {
    // blockSize must be a power of two so that blockSize - 1 works as a mask in receive.
    Preconditions.checkArgument(BitUtil.bitCount(blockSize) == 1);

    this.blockSize = blockSize;

    this.capacity = capacity;

    this.low = lowerLimitIndex;
    this.high = lowerLimitIndex;
    this.maxReceived = lowerLimitIndex;

    this.countingEnabled = countingEnabled;

    this.label = name;
    this.owner = options;

    sequence = new LongList(capacity);

    if (missing)
    {
      missingSink = new LongList();
    }
  }

  public String
    describe()
  {
    TextBuffer result = new TextBuffer();

    // Set is unordered

    final long[] received = ArrayUtils.toLongArray(receivedSet.toArray());

    ArrayUtils.sort(received, 0, received.length);

    final long[] recent = sequence.toArray();

    ArrayUtils.sort(recent, 0, recent.length);

    result.appendString("lower:" + low + " ");
    result.appendString("< what we have: " + StringFormat.longArrayToString(received) + " ");
    result.appendString("< max received: " + maxReceived + " ");
    result.appendString("< upper: " + high);
    result.appendString(" recent: " + StringFormat.longArrayToString(recent));

    return "" + result;
  }

  /**
   * Returns the lowest recently received block index, or Long.MAX_VALUE if there is none.
   */

  public long
    minOutstanding()
  {
    long miniOutstanding = Long.MAX_VALUE;

    for (int i = 0, c = sequence.getSize(); i < c; ++i)
    {
      miniOutstanding = Math.min(miniOutstanding, sequence.get(i));
    }

    return miniOutstanding;
  }

  /**
   * Returns the number of block between the lowest and the highest.
   */

  public long
    getWindowSpan()
  {
    return high - low;
  }

  /**
   * One past the largest index that has been received.
   */

  public long
    getMaxReceived()
  {
    return maxReceived;
  }

  /**
   * Advances the lower limit up to the largest received block, counting skipped blocks as missing.
   */

  public void
    skipToMaxReceived()
  {
    skipReceived(maxReceived);
  }

  /**
   * Lowest block index for which data has not yet been received.
   */

  public long
    getLower()
  {
    return low;
  }

  /**
   * Upper limit (exclusive) of the block indices accepted.
   */

  public long
    getUpper()
  {
    return high;
  }
}
