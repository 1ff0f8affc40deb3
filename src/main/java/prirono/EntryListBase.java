package prirono;

/**
 * An indexed list of address sets, each with a name for logs, and a score per entry: the last
 * time recorded for it, moved by later adjustments.
 */
public abstract class EntryListBase {

  private int[] scores = new int[0];

  public abstract int size();

  public abstract AddressSet elementAt(int i);

  /**
   * By default an entry is described by its address set.
   */
  public String describeAt(int i) {
    return String.valueOf(elementAt(i));
  }

  /**
   * Records the time an attempt on entry i took; -1 marks an attempt that never connected.
   */
  public final synchronized void record(int i, int value) {
    ensureScore(i);
    scores[i] = value;
  }

  public final synchronized void adjust(int i, int delta) {
    ensureScore(i);
    scores[i] += delta;
  }

  private void ensureScore(int i) {
    if (i >= scores.length) {
      int[] grown = new int[Math.max(i + 1, size())];
      System.arraycopy(scores, 0, grown, 0, scores.length);
      scores = grown;
    }
  }

  public static EntryListBase ofSingle(HttpEndpoint endpoint) {
    return ofRoute(endpoint);
  }

  /**
   * A list with the one address set as its only entry.
   */
  public static EntryListBase ofRoute(AddressSet set) {
    return new SingleChannelProvider(set);
  }
}
