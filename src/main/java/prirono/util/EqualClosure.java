/*
 * Runs a wrapped Runnable as a ScheduledTask whose identity is a separate key. Two closures are
 * equal, and hash alike, whenever their keys are equal, whatever Runnable each holds, so any
 * collection using equals treats same-key closures as one task. equals and hashCode call methods
 * on the key, so it must be non-null.
 */
package prirono.util;

import prirono.ScheduledTask;

public final class EqualClosure
  implements ScheduledTask
{
  
  private final Runnable runnable;
  private final Object key;
  
  @Override public void run() { runnable.run(); }
  
  @Override public boolean equals(final Object other) { boolean ans = false;
                                   if (other instanceof EqualClosure)
                                     { final EqualClosure contents = (EqualClosure) other;
                          ans = key.equals(contents.key); }
                                   return ans; }
  
  @Override public int hashCode() { return key.hashCode(); }
  
  public EqualClosure(final Object key,final Runnable arg) { this.runnable = arg;
                                           this.key = key; }
  
  @Override public String toString() { return "ClosureSpecialEqual of " + this.runnable; };
  
}
