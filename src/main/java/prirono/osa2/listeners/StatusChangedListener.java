package prirono.osa2.listeners;

/**
 * Called with the old and the new status each time a stream's status changes.
 */
public interface StatusChangedListener
{
    public void statusChanged(byte oldStatus, byte newStatus);
}
