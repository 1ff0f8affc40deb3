package prirono.util;

/**
 * Signed order tests on ints, as IntList uses them to check sortedness.
 */
public final class IntOrder {
  public static boolean greaterOrEqual(final int left, final int right) { return left >= right; }

  public static boolean lessOrEqual(final int left, final int right) { return left <= right; }
}
