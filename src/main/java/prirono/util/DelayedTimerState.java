/*
 * Tracks one backoff-driven timer through three states: 2 after construction or initialize, 0
 * after reset, and 1 after start, which only leaves state 0. A timer that stays started for at
 * least delay ms counts as expired at the next reset or stop: the backoff is reset and stepped
 * once, and the deadline drops to Long.MIN_VALUE. The restart flag decides when the deadline is
 * stamped with the current time, at stop when true and at reset when false. Instances come from
 * TimerFactoryImpl, which create and createNamed build.
 */
package prirono.util;

import prirono.TimeSource;

public final class DelayedTimerState
  implements TimerState
{
  
  private long deadline,startTime;
  private final long delay;
  private boolean restart;
  private final TimeSource clock;
  private final Backoff timer;
  private int state;
  private TimerFactory factory;
  
  @Override public String toString() { return delay == Long.MAX_VALUE?
                                      timer.toString():
                                      "wr(" + delay + "," + timer.toString() + ")"; };
  
  @Override public void reset() { checkExpired();
                        if (!restart) deadline = clock.nowMillis();
                        state = 0; }
  
  @Override public void start()
  { if (state == 0)
      { startTime = clock.nowMillis();
        state = 1; }}
  
  private boolean checkExpired()
  { final boolean ans;
    // Only a running timer (state 1) can expire. After the backoff is restarted and stepped here,
    // stop skips its own fire step.
    if (state != 1 || clock.nowMillis()-startTime < delay) ans = false;
    else { deadline = Long.MIN_VALUE;
           timer.reset();
           timer.next();
           ans = true; }
    return ans; }
  
  @Override public void stop(final boolean fire)
  { if (state != 2)
      { if (!checkExpired() && fire) timer.next();
        if (restart) deadline = clock.nowMillis();
        state = 2; }}
  
  @Override public int getState() { return state; };
  
  /**
   * Only a stopped timer (state 2) gets a finite answer: the deadline plus the backoff's current
   * value, floored at 0. After initialize the deadline is Long.MIN_VALUE, so any non-negative
   * backoff value gives 0.
   */
  @Override public long remainingTime()
  { return state == 2?Math.max(0,deadline+timer.value()):Long.MAX_VALUE; };
  
  public DelayedTimerState(final TimerFactory theFactory,
                           final TimeSource manager,
                           final Backoff theOwner,
                           final long theDelay,
                           final boolean reset)
  { clock = manager;
    factory = theFactory;
    timer = theOwner;
    delay = theDelay;
    restart = reset;
    initialize(); }
  
  public void initialize() { timer.reset();
                             state = 2;
                             deadline = Long.MIN_VALUE; }
  
  public static TimerFactory create(final BackoffFactory source,
                                    final long delay,
				    final boolean restartAtTermination)
  { return createNamed(source,delay,restartAtTermination,null); };
  
  public static TimerFactory createNamed(final BackoffFactory source,
                                         final long delay,
                                         final boolean restartAtTermination,
                                         final String name)
  { return new TimerFactoryImpl(source,delay,restartAtTermination,name); }
  
}
