/*
 * Backoff whose values follow x → x*factor + increment from start, clamped at limit. The direction
 * is fixed at construction by testing the first step: if it does not decrease, limit acts as a
 * cap, otherwise as a floor. With start 100, factor 2, increment 0 and limit 1000, next returns
 * 100, 200, 400, 800, then 1000 repeatedly. next returns the value held before advancing,
 * truncated to long, and isExhausted becomes true once the limit is reached.
 */
package prirono.util;

public final class LinearSequence
  implements Backoff
{
  
  final boolean ascending;
  final double start,factor,increment,limit;
  double current;
  
  public LinearSequence(final int start,final double factor,
                        final double increment,final double limit)
  { this.start = start;
    this.factor = factor;
    this.increment = increment;
    ascending = start*factor+increment >= start;
    this.limit = limit;
    reset(); }
  
  public double advance() { final double ans = current;
                            current *= factor;
                            current += increment;
                            if (ascending)
                              current = Math.min(current,limit);
                            else current = Math.max(current,limit);
                            return ans; }
  
  @Override public boolean isExhausted() { return current == limit; }
  
  @Override public void reset() { current = start; }
  
  public double current() { return current; }
  
  @Override public long value() { return (long) current(); }
  
  @Override public long next() { return (long) advance(); }
  
}
