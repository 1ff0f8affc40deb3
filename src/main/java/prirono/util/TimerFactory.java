/*
 * Produces a fresh TimerState that reads time from the supplied clock.
 */
package prirono.util;

import prirono.TimeSource;

public interface TimerFactory
{

  public TimerState create(final TimeSource clock);

}
