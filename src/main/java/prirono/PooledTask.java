package prirono;

public class PooledTask extends AbstractTerminable
{
    private Position position;
    private SlotScheduler pool;
    private int poolIndex;
    protected long startOffset;
    protected long endOffset;
    
    static SlotScheduler poolOf(PooledTask task)
    {
        return task.pool;
    }
    
    protected PooledTask(Program program, SlotScheduler scheduler)
    {
        super(program);
        startOffset = program.nowMillis();
        endOffset = startOffset;
        // Both offsets start at now. With a scheduler, the delays are added: now 1000, startDelay
        // 50 and endDelay 200 give 1050 and 1200.
        if (scheduler != null)
        {
            endOffset += (long)scheduler.endDelay;
            startOffset += (long)scheduler.startDelay;
        }
    }
    
    /**
     * Creates a task that is already finished with the given code.
     */
    private PooledTask(Program program, int code)
    {
        super(program);
        finish(code);
    }
    
    static void setPoolIndex(PooledTask task, int index)
    {
        task.poolIndex = index;
    }
    
    @Override
    protected void onClosed()
    {
        // A task holding a slot frees it and lowers the active count. A waiting task is removed
        // from the queue instead. Either way the scheduler is notified and its pump enqueued so
        // the next task can start. Clearing pool makes repeated closes do nothing.
        if (pool != null)
        {
            if (SlotScheduler.slotsOf(pool)[poolIndex] == this)
            {
                SlotScheduler scheduler = pool;
                SlotScheduler.setActiveCount(scheduler, SlotScheduler.activeCountOf(scheduler) - 1);
                SlotScheduler.slotsOf(pool)[poolIndex] = null;
            }
            else
            {
                SlotScheduler.queueOf(pool).remove(this);
            }
            SlotScheduler.handleSlotDone(pool, this);
            program.enqueue(SlotScheduler.pumpOf(pool));
            pool = null;
        }
        super.onClosed();
    }
    
    protected PooledTask(SlotScheduler scheduler)
    {
        this(scheduler.timer, scheduler);
    }
    
    static int poolIndexOf(PooledTask task)
    {
        return task.poolIndex;
    }
    
    static void setPosition(PooledTask task, Position position)
    {
        task.position = position;
    }
    
    /**
     * The scheduler argument is ignored. Closing releases the slot through onClosed.
     */
    protected void release(SlotScheduler scheduler)
    {
        close();
    }
    
    static Position positionOf(PooledTask task)
    {
        return task.position;
    }
    
    static void setPool(PooledTask task, SlotScheduler scheduler)
    {
        task.pool = scheduler;
    }
    
    protected final boolean accepts(ScheduledTask offer)
    {
        return false;
    }
    
    PooledTask(Program program, int code, PooledTask unused)
    {
        this(program, code);
    }
}
