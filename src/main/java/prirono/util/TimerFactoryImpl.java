/*
 * Holds the settings for DelayedTimerState. Each create call asks the BackoffFactory for a Backoff
 * and builds a timer from it, the stored delay and the restart flag, against the caller's clock. A
 * non-null label replaces Object's default toString.
 */
package prirono.util;

import prirono.TimeSource;

public final class TimerFactoryImpl
  implements TimerFactory
{

  final BackoffFactory source;
  final long delay;
  private final boolean fixed;
  private final String label;
  
  @Override public TimerState create(final TimeSource clock)
  { return new DelayedTimerState(this,
                                 clock,
                                 source.getBackoff(),
                                 delay,
				 fixed); }

  public TimerFactoryImpl(final BackoffFactory theSource,final long theDelay,
                          final boolean theFixed,
                          final String theLabel) { this.fixed = theFixed;
                                                   this.label = theLabel;
                                                   this.source = theSource;
                                                   this.delay = theDelay; };

  @Override public String toString() { return label == null?
                               super.toString():
                               label; };

}
