/*
 * Schedulable task that reports a fixed Outcome to a StatusListener3 when run. Equality and hash
 * depend only on the listener, so two closures for one listener with different outcomes are equal.
 * The constructor rejects a null listener through Preconditions.checkArgument, and equals and
 * hashCode rely on that.
 */
package prirono.util;

import prirono.Preconditions;
import prirono.Outcome;
import prirono.ScheduledTask;
import prirono.StatusListener3;

public final class StopClosure
  implements ScheduledTask
{
  
  private final StatusListener3 target;
  private final Outcome arg;
  
  @Override public int hashCode() { return target.hashCode(); };
  
  @Override public void run() { target.onStatus(arg); }

    @Override public boolean equals(final Object other) { boolean ans = false;
                                            if (other instanceof StopClosure)
                                              { final StopClosure contents = (StopClosure) other;
                                                  ans = target.equals(contents.target); }
                                            return ans; };
  
  @Override public String toString() { return "ClosureStopEq of " + target; };
  
  public StopClosure(final StatusListener3 theDefender,final Outcome theArg)
  { Preconditions.checkArgument(theDefender != null);
    target = theDefender;
    arg = theArg; }
  
}
