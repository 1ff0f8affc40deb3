package prirono.util;

public interface RangeListener {
  /**
   * Callback taking two int bounds. RangeComparer extends it with compareRange.
   */
  public void onRange(int start, int finish);
}
