package prirono.util;

/**
 * Three values kept together, like ObjectPair with a third member. Any member may be null.
 */
public final class Triple {
  public final Object first, second, third;

  public Triple(final Object first, final Object second, final Object third) {
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override public String toString() { return "(" + first + "," + second + "," + third + ")"; }
}
