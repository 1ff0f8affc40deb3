/*
 * Schedulable wrapper that disposes a Task when run. Equality and hashing delegate to the wrapped
 * task, so wrappers of equal tasks count as the same scheduled item.
 */
package prirono.util;

import prirono.ScheduledTask;
import prirono.Task;

public final class ShutdownClosure
  implements ScheduledTask
{
  
  private final Task closure;
  
  @Override public void run() { closure.dispose(); }
  
  @Override public int hashCode() { return closure.hashCode(); }
  
  @Override public boolean equals(final Object other) { boolean ans = false;
                                   if (other instanceof ShutdownClosure)
                                     { ans = closure.equals(((ShutdownClosure) other).closure); };
                                   return ans; }
  
  public ShutdownClosure(final Task arg) { closure = arg; }
  
  @Override public String toString() { return "ClosureShutdown of " + closure; };
}
