package prirono.util;

public interface RangeListener {
  /**
   * Swaps the entries at the two indexes. RangeComparer extends it with compareRange.
   */
  public void swapEntries(int first, int second);
}
