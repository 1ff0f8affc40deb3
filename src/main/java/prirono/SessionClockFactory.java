package prirono;

import prirono.collections.util.ObjectSet;

/**
 * Session-scoped runner. Its CloseAllTask is registered as a close hook at construction.
 */
public final class SessionClockFactory extends SequentialTaskRunner
        implements ClockFactory
{
    final ObjectSet readyTasks = new ObjectSet();
    final ObjectSet pendingTasks = new ObjectSet();
    private final Runnable closeTask = new CloseAllTask(this);
    final Session owner;
    public final Object[] arguments;

    SessionClockFactory(Session session, Object[] arguments)
    {
        super(session.owner);
        owner = session;
        this.arguments = arguments;
        submit(closeTask);
    }
    
    public MessageSlot createSlot(HostName host, long value)
    {
        MessageSlot slot = new MessageSlot(value, host, this, null);
        readyTasks.add(slot);
        // A slot created after the queue stops is still tracked but closed at once, so callers
        // always get a non-null slot.
        if (!isInProgress()) {
            slot.close();
        }
        return slot;
    }
    
    public void removeListener(Runnable runnable)
    {
        owner.closeListeners.removeKey(runnable);
        pendingTasks.removeKey(runnable);
    }
    
    public Clock createClock(HostName host, long value)
    {
        return register(new StampedValueNode(value, host, this, Long.MIN_VALUE, arguments));
    }
    
    public Clock createRetryingClock(HostName host, long value, boolean flag)
    {
        return register(new ThrottledSink(this, new StampedValueNode(value, host, this, 0L, null), 10000, 10, flag, owner.owner));
    }
    
    public void addListener(Runnable runnable)
    {
        // Listeners added after close are ignored. Removal clears both the session list and
        // pendingTasks.
        if (!isInProgress())
        {
            owner.closeListeners.add(runnable);
            pendingTasks.add(runnable);
        }
    }
    
    private Clock register(Clock clock)
    {
        readyTasks.add(clock);
        // Clocks created after the queue stops are closed immediately but still returned.
        if (!isInProgress()) {
            clock.close();
        }
        return clock;
    }
    
    public Clock createClock(HostName host, long value, long start)
    {
        return register(new StampedValueNode(value, host, this, start, arguments));
    }
}
