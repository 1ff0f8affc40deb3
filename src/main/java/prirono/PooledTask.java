package prirono;

public class PooledTask extends SequentialTaskRunner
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
            endOffset += (long)scheduler.retryDelay;
            startOffset += (long)scheduler.timeout;
        }
    }
    
    /**
     * Creates a task that is already finished with the given code.
     */
    private PooledTask(Program program, int code)
    {
        super(program);
        applyState(code);
    }
    
    static void setPoolIndex(PooledTask task, int index)
    {
        task.poolIndex = index;
    }
    
    @Override
    protected void onEnd()
    {
        // A task holding a slot frees it and lowers the active count. A waiting task is removed
        // from the queue instead. Either way the scheduler is notified and its pump enqueued so
        // the next task can start. Clearing pool makes repeated closes do nothing.
        if (pool != null)
        {
            if (SlotScheduler.getSlots(pool)[poolIndex] == this)
            {
                SlotScheduler scheduler = pool;
                SlotScheduler.setActive(scheduler, SlotScheduler.getActive(scheduler) - 1);
                SlotScheduler.getSlots(pool)[poolIndex] = null;
            }
            else
            {
                SlotScheduler.getPending(pool).removeKey(this);
            }
            SlotScheduler.handleSlotDone(pool, this);
            timer.enqueue(SlotScheduler.getPumpTask(pool));
            pool = null;
        }
        super.onEnd();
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

    /**
     * The proxy configuration in force when the task was first launched, and when that was.
     */
    static final class LaunchRecord
    {
        final ProxyConfig config;
        final long timestamp;

        LaunchRecord(ProxyConfig config, long timestamp)
        {
            this.config = config;
            this.timestamp = timestamp;
        }
    }

    private LaunchRecord launch;

    static LaunchRecord lastLaunch(PooledTask task)
    {
        return task.launch;
    }

    static void setLaunchRecord(PooledTask task, ProxyConfig config)
    {
        task.launch = new LaunchRecord(config, task.timer.nowMillis());
    }

    /**
     * True while the task still runs under the given proxy configuration; a task never launched
     * matches any.
     */
    protected boolean matches(ProxyConfig config)
    {
        if (launch == null) {
            return true;
        }
        return launch.config == null ? config == null : launch.config.equals(config);
    }

    /**
     * Hands the task to the scheduler, which then waits for it to finish.
     */
    protected final void attachTo(SlotScheduler scheduler)
    {
        onAttach(scheduler);
        scheduler.attach(this);
    }

    protected void onAttach(SlotScheduler scheduler)
    {
    }

    /**
     * True when the task ended through a stop: every adopted outcome becomes 40004.
     */
    protected final boolean isCancelled()
    {
        return getStateCode() == 40004;
    }

    /**
     * (Re)arms the timeout: the task fails with 40105 after delay ms unless armed again, and the
     * scheduler lets its slot go at the same time.
     */
    protected final void arm(int delay)
    {
        startOffset = timer.nowMillis() + delay;
        setTimeout(delay);
    }
}
