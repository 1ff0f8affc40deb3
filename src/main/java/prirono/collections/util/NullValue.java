package prirono.collections.util;

/** Null values used in collections
 */
public class NullValue {
  /**
   * Package-private constructor, so only classes in this package can create instances.
   */
  NullValue() {
  }

  @Override
  public String toString() {
    return "(null)";
  }
}
