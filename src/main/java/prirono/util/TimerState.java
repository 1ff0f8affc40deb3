/*
 * Timer lifecycle contract: start, stop, reset, state query and remaining time.
 */
package prirono.util;

public interface TimerState
{
  
  public int getState();
  
  public long remainingTime();

  public void stop(final boolean collect);
  
  public void reset();

  public void start();
  
}
