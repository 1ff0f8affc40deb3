/*
 * Adds comparison of index ranges to the entry swapping of RangeListener.
 */
package prirono.util;

public interface RangeComparer extends RangeListener {
  public int compareRange(int start, int finish);
}
