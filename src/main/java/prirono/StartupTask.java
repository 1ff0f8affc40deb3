package prirono;

/**
 * Records the start time, stops the tasks of the manager and resets it, and
 * shuts it down if its owner is not closed.
 * 
 *
 */
public class StartupTask implements Runnable
{
    // the owner of the message
    final KeepAliveManager owner;

    @Override
    public void run()
    {
        final KeepAliveManager component = owner;

        // The start time is recorded before the tasks are stopped and the manager is reset.
        component.setStartTime(owner, owner.timer.nowMillis());

        // Exactly two tasks are stopped, so getTasks must return at least two entries.
        for (int n = 0; n < 2; n++)
            KeepAliveManager.getTasks(component)[n].stop();

        KeepAliveManager.reset(owner);

        // Shutdown runs only while the owner's state is not closed.
        if (!KeepAliveManager.getOwner(component).snapshot().ended)
        {
            Log2.log("{%]2uS", 15, "{%]Zl8");
            KeepAliveManager.shutdown(owner);
        }
    }

    // construction and destruction
    /**
     * Creates a StartupTask object, that can be asynchronously scheduled
     */
    StartupTask(KeepAliveManager parent)
    {
        owner = parent;
    }
}
