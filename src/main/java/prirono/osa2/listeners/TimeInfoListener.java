package prirono.osa2.listeners;

import prirono.osa2.TimeInfo;

/**
 * Receives the time info answered for a playing stream.
 */
public interface TimeInfoListener
{
    public void gotTimeInfo(TimeInfo info);
}
