/*
 * Signals that a range from..from+size lies outside minimum..maximum, as an
 * ArrayIndexOutOfBoundsException whose message states both ranges.
 */
package prirono.util;

public final class IntervalOutOfBoundsException
  extends ArrayIndexOutOfBoundsException
{

  public IntervalOutOfBoundsException(final long from,final int size,
                                      final long minimum,final long maximum)
  { super("Interval " + from + "-" + (size + from) + " " +
          "are not within indexes " + minimum + "-" + maximum); }
  
}
