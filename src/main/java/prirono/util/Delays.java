package prirono.util;

/**
 * Builders of BackoffFactory delay sequences, for DelayedTimerState.
 */
public final class Delays {
  /**
   * Delays that start at start and grow by factor at each step, never above max.
   */
  public static BackoffFactory growth(final int start, final int max, final double factor) {
    return new BackoffFactory() {
      @Override public Backoff getBackoff() { return new LinearSequence(start, factor, 0.0, max); }

      @Override public String toString() { return "growth(" + start + "," + max + "," + factor + ")"; }
    };
  }

  /**
   * The delays of inner, each raised by up to upPct percent of jitter and then kept within
   * min..max.
   */
  public static BackoffFactory bounded(final int min, final int max, final BackoffFactory inner,
                                       final int upPct) {
    return new BackoffFactory() {
      @Override public Backoff getBackoff() { return new Bounded(min, max, inner.getBackoff(), upPct); }

      @Override public String toString() { return "bounded(" + min + "," + max + "," + inner + "," + upPct + ")"; }
    };
  }

  private static final class Bounded implements Backoff {
    private final int min, max, upPct;
    private final Backoff inner;
    private long value;

    Bounded(final int min, final int max, final Backoff inner, final int upPct) {
      this.min = min;
      this.max = max;
      this.inner = inner;
      this.upPct = upPct;
      reset();
    }

    @Override public long value() { return value; }

    @Override public long next() {
      final long step = inner.next();
      final long jitter = upPct <= 0 || step <= 0 ? 0 : MathUtil.randomBelow((int) Math.min(step, Integer.MAX_VALUE)) * (long) upPct / 100;
      value = Math.max(min, Math.min(max, step + jitter));
      return value;
    }

    @Override public boolean isExhausted() { return inner.isExhausted() || value >= max; }

    @Override public void reset() {
      inner.reset();
      value = Math.max(min, Math.min(max, inner.value()));
    }
  }
}
