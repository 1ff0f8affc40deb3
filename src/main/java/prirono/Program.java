/*
 * Runs a single-threaded task loop for one program. Work enters in three ways: through enqueue on
 * the program's own thread (localQueue, or priorityQueue when a level is given); through submit
 * from other threads (externalQueue, under the handler lock, after which the worker is woken); or
 * as timers that map each runnable to an absolute due tick time. start creates the worker thread,
 * and only from the initial state 10003. onStatus moves the state to 10007. Timer arithmetic uses
 * the tick time in time, refreshed by updateTime, while currentTime reads a separate cached
 * timestamp source. A watchdog calls tick to compare progress counters between calls.
 */
package prirono;

import prirono.sysinfo.SystemInfo;
import prirono.collections.util.ObjectHashMap;
import prirono.collections.util.Comparisons;
import prirono.collections.util.PooledLinkedMap;
import prirono.collections.util.RingDeque;
import prirono.util.BoundedPool;
import prirono.util.DurationFormat;
import prirono.util.Listener;
import prirono.util.PermitGate;
import prirono.util.XmlValues;
import prirono.util.Tasks;
import prirono.util.TimestampFormatter;
import prirono.util.Trace;

public final class Program extends GuardedTaskQueue implements TimeSource, TimeSource2
{
    private static final StringDecoder DECODER = StringDecoder.of("{%]SS0");
    private static final ObjectHashMap REGISTRY = new ObjectHashMap();
    /**
     * A single permit shared by every program in the process, returned by getPermits.
     */
    private static final PermitGate PERMITS = new PermitGate(1);

    StartableTaskQueue startable;
    /**
     * The three gauges are set from executedCount, progressCount and dispatchCount by
     * updateGauges, so they must be assigned before that runs.
     */
    Clock executedGauge;
    Clock progressGauge;
    Clock dispatchGauge;
    String description;
    ManagedThread thread;
    private long lastTickMarker;
    private TransferCallbacks transferCallbacks;
    private ConnectionContext connectionContext;
    private ServiceContext serviceContext;
    private long lastExecutedCount;
    private long lastDispatchCount;
    TimestampedEntry timestamps;
    /**
     * Tick time in milliseconds, set by updateTime from the handler clock. The schedule methods
     * and nowMillis use this value, so it does not move between refreshes.
     */
    long time;
    long lastFiredTime;
    final Listener listeners = new Listener(true);
    /**
     * Due times of timed runnables, keyed by the runnable and ordered by Comparisons.LONG_ORDER.
     * cancel, isScheduled and scheduledTime all look up entries by the runnable.
     */
    final PooledLinkedMap timers = new PooledLinkedMap(Comparisons.LONG_ORDER);
    /**
     * Filled from the program thread by both enqueue methods, and by submit when it is called on
     * the program thread.
     */
    final RingDeque localQueue = new RingDeque(16);
    /**
     * Filled by submit from other threads, always while the handler lock is held.
     */
    final RingDeque externalQueue = new RingDeque(16);
    /**
     * Holds runnables enqueued with a level of 0 or more, keyed by that level.
     */
    final BoundedPool priorityQueue = new BoundedPool(4);
    /**
     * A value of -1 means no value yet. currentTime refills cachedTime when it is negative, and
     * updateTime resets it to -1 so the next call reads the source again.
     */
    long lastTime = -1L;
    long cachedTime = -1L;
    DelegatingTask delegatingTask = null;
    boolean servicesDisabled = false;
    boolean traceEnabled = false;
    boolean traceRequested = false;
    final ObjectHashMap services = new ObjectHashMap(5);
    int pendingCount = 0;
    private ErrorHandler errorHandler = new FailureHandler(this);
    boolean busy = false;
    long progressCount = 0L;
    long executedCount = 0L;
    long dispatchCount = 0L;
    Runnable currentTask = null;
    /**
     * Starts at -1 so the first tick never counts as a stall, even while progressCount is still 0.
     */
    private long lastProgressCount = -1L;
    /**
     * A stall sets this to 10. While it is positive, each enqueue or cross-thread submit logs the
     * runnable and spends one.
     */
    int traceBudget = 0;
    private boolean signaled = false;
    /**
     * Counts consecutive stalled ticks. Only the third acts, and any tick that sees progress
     * resets it to 0.
     */
    private int stallCount = 0;
    private Hook hook = null;
    /**
     * Serves as the lock for cross-thread queue access and as the clock read by updateTime and
     * notifyTime.
     */
    final AbstractTickHandler handler;
    /**
     * Starts as the handler. It is woken under the handler lock after cross-thread submits,
     * signals, wake calls and ticks that find the worker busy.
     */
    private AbstractTickHandler waker;
    int priority;
    final AddressProvider provider;
    public final String name;
    private final HostName host;
    private final EmptyMarker2 marker;
    /**
     * Read from the provider config key WatchdogKillsProgram and true when the key is absent. When
     * true, a third stall throws even if dispatching still moved.
     */
    private final boolean watchdogKillsProgram;
    final WatchdogThread watchdog;

    // Watchdog check: logs when no progress was made since the last call and aborts after repeated stalls.
    boolean tick(int interval, boolean checkStall)
    {
        boolean result = false;
        // Nothing is checked in the initial state 10003 or before a worker thread exists, and the
        // result is then false.
        if ((state != 10003) && (thread != null))
        {
            synchronized (handler)
            {
                // A stall is a call with checkStall set in which progressCount equals the value
                // from the previous call. For example, progressCount 120 at both calls logs how
                // many tasks were executed and dispatched during the interval.
                if ((checkStall) && (progressCount == lastProgressCount))
                {
                    String str = thread.getStatus();
                    Log2.log((Object)(this + "{%]P/g\n" + (executedCount - lastExecutedCount) + "{%]Z22" + interval + "{%]aMQ\n" + (dispatchCount - lastDispatchCount) + "{%]hz4" + interval + "{%]aMQ\n" + (busy ? "{%]6vz\n" : "") + "{%]9As" + waker + "\n" + "{%]6oe" + currentTask + (str == null ? "" : "\n" + str + "\n{%]jIp")), 12, "{%]H5i");
                    traceBudget = 10;
                    // The third consecutive stall throws when dispatchCount did not move either or
                    // when watchdogKillsProgram is set. Otherwise it only logs.
                    if (++stallCount == 3)
                    {
                        if (dispatchCount == lastDispatchCount) {
                            Log2.log((Object)("{%]zFE\n" + SystemInfo.getSystemInfo()), 15, "{%]H5i");
                        }
                        if ((dispatchCount == lastDispatchCount) || (watchdogKillsProgram))
                        {
                            // Without a thread status there is no stack frame to quote, so a fixed
                            // message is thrown.
                            if (str == null) {
                                throw new RuntimeException("{%]d9B");
                            }
                            // Cuts the status down to its first stack frame, preferring a frame
                            // marked "@+". For example, "w\n\tat a.b(C.java)\n\tat x" finds index
                            // 1, moves it to 2 and keeps "\tat a.b(C.java)" as the first line.
                            int index = str.indexOf("\n\tat @+");
                            if (index < 0) {
                                index = str.indexOf("\n\tat ");
                            }
                            if (index > 0) {
                                index++;
                                str = str.substring(index);
                            }
                            // Covers a status that begins with the frame itself. There index was
                            // 0, so no cut was made and only the leading newline is removed.
                            if (str.startsWith("\n")) {
                                str = str.substring(1);
                            }
                            int lineEnd = str.indexOf('\n');
                            String firstLine = lineEnd > 0 ? str.substring(0, lineEnd) : str;
                            throw new RuntimeException("{%]VDc\n   " + firstLine + "\n{%]jIp");
                        }
                        Log2.log((Object)(this + "{%]YKY"), 5, "{%]H5i");
                    }
                }
                else
                {
                    stallCount = 0;
                }
                // The snapshots are taken on every call, stalled or not, so each tick compares
                // against the one before it.
                lastProgressCount = progressCount;
                lastExecutedCount = executedCount;
                lastDispatchCount = dispatchCount;
                // A busy worker is woken. The method returns true only when the worker was not
                // busy.
                if (busy) {
                    waker.wakeWaiters(handler);
                }
                if (!busy) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    private long updateTime()
    {
        // Also sets cachedTime to -1, so the next currentTime call reads the timestamp source
        // afresh.
        time = handler.nowMillis();
        cachedTime = -1L;
        return time;
    }
    
    @Override
    protected Object transformValue(int code, Object arg)
    {
        if (traceEnabled) {
            Log2.log((Object)(this + "{%]e/X" + arg), 5, "{%]H5i");
        }
        // Each value transform first resubmits a present startable to this program, wrapped by
        // Runnables.toRunnable2, and then delegates.
        if (startable != null) {
            submit(prirono.util.Runnables.toRunnable2(startable));
        }
        return super.transformValue(code, arg);
    }
    
    public HostName getHost()
    {
        return host;
    }
    
    /**
     * Only ever moves a timer earlier. For example, with time 1000, lastFiredTime 1000 and delay
     * 0, at becomes 1001. An entry due at 1500 is then replaced, while one due at 1001 is kept.
     */
    public void scheduleNoLater(long delay, Runnable runnable)
    {
        ensureProgramThread();
        long at = time + Math.max(delay, 0L);
        // Every due time is pushed past lastFiredTime, so a new timer is never due at or before
        // it.
        if (at <= lastFiredTime) {
            at = lastFiredTime + 1L;
        }
        Long scheduled = (Long)timers.transform(runnable);
        if ((scheduled == null) || (scheduled.longValue() > at)) {
            timers.put(runnable, new Long(at));
        }
    }
    
    @Override
    public long currentTime()
    {
        ensureProgramThread();
        // The source is read at most once between updateTime calls. The first call after start
        // must come after timestamps has been assigned.
        if (cachedTime < 0L) {
            cachedTime = timestamps.currentTime();
        }
        // A value below the previous result is logged together with both values and is still
        // returned and stored as lastTime.
        if (cachedTime < lastTime)
        {
            Trace trace = new Trace();
            trace.setMessage("Octotime went backwards from: " + TimestampFormatter.toDateTimeString(lastTime) + " (" + lastTime + ") to: " + TimestampFormatter.toDateTimeString(cachedTime) + "(" + cachedTime + ")");
            timestamps.appendLogInfo(trace);
            Log2.log(trace, 5, "{%]H5i");
        }
        lastTime = cachedTime;
        return cachedTime;
    }
    
    static int pendingCountOf(Program program)
    {
        return program.pendingCount;
    }
    
    static StringDecoder getDecoder()
    {
        return DECODER;
    }
    
    private Program(AddressProvider provider, String name, int priority, AbstractTickHandler handler, HostName host)
    {
        super(handler);
        this.handler = handler;
        waker = handler;
        this.priority = priority;
        this.provider = provider;
        this.name = name;
        this.host = host;
        marker = null;
        // 10003 is the not-started state that start, isStarted and onStatus test for.
        exchangeCode(10003);
        watchdogKillsProgram = XmlValues.getBooleanOr(provider.getConfig(), "WatchdogKillsProgram", true);
        watchdog = WatchdogThread.attach(this);
    }
    
    public Runnable deferred(Runnable runnable)
    {
        return new DeferredTask(this, runnable);
    }
    
    public void enqueue(int level, Runnable runnable)
    {
        Preconditions.requireNonNull(runnable);
        ensureProgramThread();
        if (traceBudget > 0)
        {
            Log2.log((Object)("{%]GTU" + runnable + "{%]tVz" + name), 148, "{%]H5i");
            traceBudget -= 1;
        }
        // A negative level behaves like enqueue(Runnable). A level of 0 or more goes to
        // priorityQueue under that level.
        if (level < 0) {
            localQueue.add(runnable);
        } else {
            priorityQueue.put(level, runnable);
        }
    }
    
    @Override
    public void onStatus(Outcome outcome)
    {
        // exchangeCode installs 10007 and returns the prior code. Nothing more happens when the
        // prior code is a shutdown code or already 10007, so a repeated stop is ignored. A program
        // never started adopts the outcome at once, and a started one queues a ShutdownRunnable.
        int previous = exchangeCode(10007);
        if ((!StatusCodes.isShutdownCode(previous)) && (previous != 10007))
        {
            Log2.log((Object)(this + "{%]ztO"), 15, "{%]H5i");
            if (previous == 10003) {
                adoptOutcome((KeyedValue)outcome);
            } else {
                submit(new ShutdownRunnable(this, outcome));
            }
        }
    }
    
    public boolean isReady5()
    {
        return timestamps.isLogged();
    }
    
    public void reportWrongThread(Object context)
    {
        if (!isOnProgramThread()) {
            Log2.log((Object)("{%]HHr" + ManagedThread.current().getStatus() + "{%]mzo" + context + "{%]gYg" + this), 5, "{%]H5i");
        }
    }
    
    public Runnable wrap(Runnable runnable)
    {
        return new RunOnTarget(this, runnable);
    }
    
    public void dispatch(boolean flag, TaskExecutor executor, ScheduledTask task)
    {
        GuardedRunnable guarded = new GuardedRunnable(this, task);
        DispatchRunnable dispatchRunnable = new DispatchRunnable(this, executor, guarded, task);
        // The task is submitted only when accepts(task) is true. Otherwise the wrappers are
        // discarded and nothing runs.
        if (accepts(task)) {
            submit(dispatchRunnable);
        }
    }
    
    public void addListener(Runnable runnable)
    {
        ensureProgramThread();
        listeners.register(runnable);
    }
    
    public long refreshTime()
    {
        ensureProgramThread();
        return updateTime();
    }
    
    static PermitGate getPermits()
    {
        return PERMITS;
    }
    
    public void removeListener(Runnable runnable)
    {
        ensureProgramThread();
        listeners.remove(runnable);
    }
    
    public EventTarget getService(ServiceFactory factory)
    {
        ensureProgramThread();
        EventTarget target = (EventTarget)services.remove(factory);
        // A new target is made when none is cached or when the cached one's isInProgress is false.
        // While services are disabled this case returns null, and a factory that returns null
        // caches nothing.
        if ((target == null) || (!target.isInProgress()))
        {
            if (servicesDisabled)
            {
                target = null;
            }
            else
            {
                target = factory.create(this);
                if (target != null) {
                    services.put(factory, target);
                }
            }
        }
        return target;
    }
    
    @Override
    public boolean isReady4()
    {
        return timestamps.isReady4();
    }
    
    public boolean submit(Runnable runnable)
    {
        boolean result = true;
        // On the program thread this is a plain enqueue and always returns true.
        if (isOnProgramThread())
        {
            enqueue(runnable);
        }
        else
        {
            boolean woken;
            if (traceBudget > 0)
            {
                Log2.log((Object)("{%]wvK" + runnable + "{%]tVz" + name), 148, "{%]H5i");
                traceBudget -= 1;
            }
            synchronized (handler)
            {
                // Each cross-thread submit calls onCancel on the registered transfer callbacks, if
                // any, while the lock is held.
                if (transferCallbacks != null) {
                    transferCallbacks.onCancel();
                }
                // After the program has ended, the runnable is dropped and logged, and this is the
                // only false result.
                if (hasEnded())
                {
                    Log2.log((Object)("{%]l0A" + this + "{%]8Cq" + runnable), 10, "{%]H5i");
                    return false;
                }
                externalQueue.add(runnable);
                woken = waker.wakeWaiters(handler);
            }
            // The log entry is written after the lock is released.
            if (woken) {
                Log2.log((Object)("{%]MyB" + runnable + "{%]tVz" + name), 148, "{%]H5i");
            }
        }
        return result;
    }
    
    static AbstractTickHandler wakerOf(Program program)
    {
        return program.waker;
    }
    
    static ServiceContext serviceContextOf(Program program)
    {
        return program.serviceContext;
    }
    
    static boolean invokeHandleChild(Program program, StateReader child, String message)
    {
        return program.adoptResult(child, message);
    }
    
    public boolean isScheduled(Runnable runnable)
    {
        return timers.containsKey(runnable);
    }
    
    static ErrorHandler errorHandlerOf(Program program)
    {
        return program.errorHandler;
    }
    
    public void start(StartableTaskQueue startable)
    {
        // Only the first call in state 10003 proceeds. Any other call leaves the state at 10000
        // and is logged.
        if (exchangeCode(10000) != 10003) {
            Log2.log((Object)(this + "{%]amc" + getLabel()), 5, "{%]H5i");
        } else {
            // timestamps is assigned here, so currentTime, isReady4 and isReady5 depend on start
            // having run.
            timestamps = provider.getTimer();
            this.startable = startable;
            // The worker starts the startable first, on its own thread.
            startupTask = startable == null ? null : startable::start;
            thread = new SliceScheduler(this);
            // Sets the origin that getElapsed counts from. The worker thread starts only if
            // tryAcquire succeeds for this program.
            startTime = handler.nowMillis();
            if (tryAcquire((Object)this)) {
                thread.start();
            }
        }
    }
    
    static void setLastTickMarker(Program program, long marker)
    {
        program.lastTickMarker = marker;
    }
    
    static void setTransferCallbacks(Program program, TransferCallbacks callbacks)
    {
        program.transferCallbacks = callbacks;
    }
    
    private void updateGauges()
    {
        executedGauge.setPosition(executedCount);
        progressGauge.setPosition(progressCount);
        dispatchGauge.setPosition(dispatchCount);
    }
    
    @Override
    public long nowMillis()
    {
        ensureProgramThread();
        // Returns the tick time last set by updateTime, not a fresh clock read. notifyTime reads
        // the clock directly.
        return time;
    }
    
    public DelegatingTask getDelegatingTask()
    {
        return delegatingTask;
    }
    
    private void disableServices()
    {
        ensureProgramThread();
        servicesDisabled = true;
    }
    
    public boolean isTracing()
    {
        return (traceEnabled) || (traceRequested);
    }
    
    static void invokeDisableServices(Program program)
    {
        program.disableServices();
    }
    
    public void enqueue(Runnable runnable)
    {
        ensureProgramThread();
        if (traceBudget > 0)
        {
            Log2.log((Object)("{%]GTU" + runnable + "{%]tVz" + name), 148, "{%]H5i");
            traceBudget -= 1;
        }
        localQueue.add(runnable);
    }
    
    public void bind(ForwardingChannel runner)
    {
        // Requires the startable given to start. The attached task is submitted to the startable,
        // and Runnables.toRunnable(startable, task) is submitted to the runner.
        ensureProgramThread();
        Runnable task = Tasks.attach(runner, startable);
        startable.submit(task);
        runner.submit(prirono.util.Runnables.toRunnable(startable, task));
    }
    
    public boolean isStarted()
    {
        // False only in the initial state, so it stays true after a shutdown.
        return getStateCode() != 10003;
    }
    
    public Runnable getCurrentTask()
    {
        return currentTask;
    }
    
    public AddressProvider getContext()
    {
        return provider;
    }
    
    public void ensureProgramThread()
    {
        // A call from the wrong thread is only logged through reportWrongThread, and the caller
        // carries on.
        if (!isOnProgramThread()) {
            reportWrongThread((Object)null);
        }
    }
    
    public boolean isOnProgramThread()
    {
        return ManagedThread.current() == thread;
    }
    
    public void schedule(long delay, Runnable runnable)
    {
        ensureProgramThread();
        // Delays above 2592000000 ms (30 days) are reported through Preconditions.check.
        if (delay > 2592000000L) {
            Preconditions.checkStateMessage(false, "{%]3ly" + DurationFormat.detailedString(delay));
        }
        // A negative delay counts as 0. For example, time 5000, delay -20 and lastFiredTime 4990
        // give a due time of 5000.
        long clamped = delay < 0L ? 0L : delay;
        long at = time + clamped;
        if (at <= lastFiredTime) {
            at = lastFiredTime + 1L;
        }
        // Unlike scheduleNoLater, this always overwrites an existing due time, whether it was
        // earlier or later.
        timers.put(runnable, new Long(at));
    }

    /**
     * Runs the runnable delay ms from now, and no sooner than minDelay ms from now.
     */
    public void schedule(long delay, int minDelay, Runnable runnable)
    {
        scheduleAt(time + Math.max(0L, delay), minDelay, runnable);
    }
    
    public long scheduledTime(Runnable runnable)
    {
        Long scheduled = (Long)timers.transform(runnable);
        // Long.MAX_VALUE is returned for a runnable with no timer, so it compares as never due.
        return scheduled == null ? Long.MAX_VALUE : scheduled.longValue();
    }
    
    static boolean invokeFinish(Program program, int code)
    {
        return program.applyState(code);
    }
    
    static HostName hostOf(Program program)
    {
        return program.host;
    }
    
    public ConnectionContext getConnectionContext()
    {
        // Made on first call and reused after that, with no locking.
        if (connectionContext == null) {
            connectionContext = new ConnectionContext(provider.getStats(), this);
        }
        return connectionContext;
    }
    
    public static final Program create(AddressProvider provider, String name, int priority, AbstractTickHandler tickHandler, HostName hostName)
    {
        // A null tick handler becomes an LmSource for the provider. A null host becomes the
        // provider's host name passed through withLabel(5, name).
        AbstractTickHandler handler = tickHandler == null ? new LmSource(provider) : tickHandler;
        HostName host = hostName == null ? provider.getHostName().withLabel(5, name) : hostName;
        return new Program(provider, name, priority, handler, host);
    }
    
    public void scheduleAt(long at, int delay, Runnable runnable)
    {
        ensureProgramThread();
        // The due time is the later of at and time + delay, then pushed past lastFiredTime. For
        // example, at 2000, time 1800 and delay 500 give 2300.
        long target = Math.max(at, time + delay);
        if (target <= lastFiredTime) {
            target = lastFiredTime + 1L;
        }
        timers.put(runnable, new Long(target));
    }
    
    static TransferCallbacks transferCallbacksOf(Program program)
    {
        return program.transferCallbacks;
    }
    
    public ServiceContext getServiceContext()
    {
        if (serviceContext == null)
        {
            serviceContext = new ServiceContext(provider.getStats().factory, this);
            // A context made while isInProgress is true is closed at once, but it is still cached
            // and returned.
            if (isInProgress()) {
                serviceContext.close();
            }
        }
        return serviceContext;
    }
    
    public void enableTracing()
    {
        traceEnabled = true;
    }
    
    public static final Program create(AddressProvider provider, String name, int priority, HostName host)
    {
        return create(provider, name, priority, null, host);
    }
    
    private static final Registries REGISTRIES = new Registries();

    /**
     * The service registries of this process, one per scope, shared by all programs.
     */
    public Registries getRegistries()
    {
        return REGISTRIES;
    }

    static final class Registries
    {
        private final ObjectHashMap byScope = new ObjectHashMap();

        /**
         * The registry of the scope, made on first use.
         */
        public ServiceRegistry get(Object scope)
        {
            // The lock is on the map because the single Registries instance is shared by every
            // program and may be called from any of their threads.
            synchronized (byScope)
            {
                ServiceRegistry registry = (ServiceRegistry)byScope.transform(scope);
                if (registry == null)
                {
                    // The scope is the client; its registry runs on the client's background program.
                    registry = new ServiceRegistry(((AddressProvider)scope).getExecutor());
                    registry.start();
                    byScope.put(scope, registry);
                }
                return registry;
            }
        }
    }

    /**
     * Names for this program's statistics: groups below the program's host name, each naming its
     * values.
     */
    public StatsNames getStats()
    {
        return new StatsNames(host);
    }

    static final class StatsNames
    {
        private final HostName root;

        StatsNames(HostName root)
        {
            this.root = root;
        }

        public StatsNames getGroup(String name)
        {
            // Each call returns a new StatsNames one domain level deeper. For example,
            // getGroup("a").get("b") names root, then a, then b.
            return new StatsNames(root.withDomain(name));
        }

        public HostName get(String name)
        {
            return root.withDomain(name);
        }
    }

    /**
     * This client node as the programs of this process present it to servers.
     */
    public Node getNode()
    {
        return Node.INSTANCE;
    }

    static final class Node
    {
        /**
         * Created when the class is initialized, so every program in the process returns the same
         * node and id.
         */
        static final Node INSTANCE = new Node(java.util.UUID.randomUUID().toString());
        private final String id;

        private Node(String id)
        {
            this.id = id;
        }

        /**
         * The node's id, made once per process.
         */
        public String getId()
        {
            return id;
        }
    }

    /**
     * The tick time in milliseconds, as nowMillis.
     */
    public long now()
    {
        return nowMillis();
    }

    public int nowAsInt()
    {
        // Keeps only the low 32 bits of the tick time, so large values wrap and can turn negative.
        return (int)time;
    }
    
    static void setSignaled(Program program, boolean signaled)
    {
        program.signaled = signaled;
    }
    
    public long notifyTime()
    {
        // Reads the handler clock without updating time and without the thread check, so it can be
        // called from any thread.
        return handler.nowMillis();
    }
    
    static long lastTickMarkerOf(Program program)
    {
        return program.lastTickMarker;
    }
    
    static long invokeUpdateTime(Program program)
    {
        return program.updateTime();
    }
    
    public void startNestedSession()
    {
        bind(new NestedSession(this, this));
    }
    
    static ObjectHashMap getRegistry()
    {
        return REGISTRY;
    }
    
    @Override
    public String toString()
    {
        return "{%]kX8" + name + "{%]ZAf";
    }
    
    static void invokeUpdateGauges(Program program)
    {
        program.updateGauges();
    }
    
    public ScheduledTask scheduled(Runnable runnable)
    {
        return new DeferredRunnable(this, runnable);
    }
    
    static boolean invokeCloseImmediately(Program program, KeyedValue socket)
    {
        return program.adoptOutcome(socket);
    }
    
    static boolean isSignaled(Program program)
    {
        return program.signaled;
    }
    
    public static final Program create(AddressProvider provider, String name, int priority)
    {
        return create(provider, name, priority, null, null);
    }
    
    static void invokeSignal(Program program, Object value)
    {
        program.signal(value);
    }
    
    public boolean cancel(Runnable runnable)
    {
        // True only when an entry was removed. There is no thread check here.
        return timers.remove(runnable) != null;
    }
    // Worker state shared with SliceScheduler, which runs this program's loop, and FailureHandler.
    volatile boolean stopping = false;
    boolean stopped = false;
    boolean running = false;
    Runnable startupTask = null;
    DelegatingTask statsGroup;
    Clock sliceStats;
    Clock waitStats;
    Clock taskStats;
    final java.util.ArrayList eventTargets = new java.util.ArrayList();
    private RegistrySubscription networkQueue;
    // Tasks run between two refreshes of the tick time.
    private static final long SLICE_STEP = 64L;

    /**
     * The program's own subscription on the client's listener registry, created on first use.
     */
    public RegistrySubscription getNetworkQueue()
    {
        // Made on first call and reused after that.
        if (networkQueue == null) {
            networkQueue = new RegistrySubscription(provider.getClient(), this);
        }
        return networkQueue;
    }

    /**
     * Keeps the target until the worker goes idle at the end, when all attached targets are
     * closed in one batch.
     */
    public void attach(EventTarget target)
    {
        ensureProgramThread();
        // A target that is already attached is not added again. The check scans the whole list.
        if (!eventTargets.contains(target)) {
            eventTargets.add(target);
        }
    }

    static AbstractTickHandler getScheduler(Program program)
    {
        return program.handler;
    }

    static StartableTaskQueue getIdleTask(Program program)
    {
        return program.startable;
    }

    static long sliceStep(Program program)
    {
        return SLICE_STEP;
    }

    static boolean isTracking(Program program)
    {
        return program.isTracing();
    }

    static void setTraceRequested(Program program, boolean requested)
    {
        program.traceRequested = requested;
    }

    public boolean isStopping()
    {
        return stopping;
    }

    /**
     * Stops the loop after the running task; used when an error repeats after the first abort.
     */
    static void abort(Program program)
    {
        program.running = false;
        program.stopping = true;
    }

    static void shutdown(Program program)
    {
        program.shutdown();
    }

    public void shutdown()
    {
        // Takes the onStatus path, so a program that was never started adopts the stop outcome
        // immediately.
        onStatus(Outcome.STOP);
    }

    public String status()
    {
        return this + " " + StatusCodes.describe(getStateCode()) + (busy ? " busy" : " idle") + ", executed " + executedCount + ", timers " + timers.size();
    }

    void signal(Object value)
    {
        // Marks the program signaled and wakes the worker so it re-reads its queues.
        synchronized (handler)
        {
            signaled = true;
            waker.wakeWaiters(handler);
        }
        // Trace output is written after the lock is released.
        if (traceEnabled) {
            Log2.log((Object)(this + " " + value), 5, "{%]H5i");
        }
    }

    // Runs on the worker before the first task; its hook is kept as the program's hook.
    java.util.function.Function<Program, Hook> initializer = null;
    // The program whose context the worker reports in, set when the worker ends with an error.
    Program threadContext = null;
    final Logging logging = new Logging();
    final java.util.HashMap attributes = new java.util.HashMap();
    private final SliceTimer sliceTimer = new SliceTimer(this);
    private long startTime = -1L;

    /**
     * Logging switches read by the protocols running on this program.
     */
    static final class Logging
    {
        final boolean debug = prirono.client.ClientLog.getSettings().isDebug();
    }

    /**
     * Timer that ends a slice: scheduling it makes the worker leave its wait after the delay.
     */
    static final class SliceTimer implements Runnable
    {
        private final Program owner;

        SliceTimer(Program owner)
        {
            this.owner = owner;
        }

        public void schedule(long delay)
        {
            owner.schedule(delay, this);
        }

        public boolean cancel()
        {
            return owner.cancel(this);
        }

        public void run()
        {
            // Nothing to do: the due timer itself wakes the worker for the next slice.
        }

        @Override
        public String toString()
        {
            return "slice timer of " + owner;
        }
    }

    static SliceTimer getTimer(Program program)
    {
        return program.sliceTimer;
    }

    static void attachHandle(Program program, Hook hook)
    {
        program.hook = hook;
    }

    static void setCurrentThread(Program program, Program context)
    {
        program.threadContext = context;
    }

    /**
     * True when the calling thread carries the given name, that is, when the worker's body runs on
     * a thread other than its own (for example "main"). Only logged by the caller.
     */
    static boolean checkThread(Program program, Program context, String threadName)
    {
        return threadName.equals(Thread.currentThread().getName());
    }

    /**
     * Marks a program whose end is expected: timed tasks still pending when its loop ends are
     * not reported.
     */
    public void markStopping()
    {
        stopped = true;
    }

    public java.util.Map attributes()
    {
        return attributes;
    }

    /**
     * The object registered in the attributes under the key, or null.
     */
    public Object lookup(final Object key)
    {
        return attributes.get(key);
    }

    /**
     * Milliseconds of tick time since the program was started, 0 before the start.
     */
    public long getElapsed()
    {
        // For example, startTime 10000 and time 12500 give 2500. Because time is not refreshed
        // here, the result lags the clock until updateTime next runs.
        return startTime < 0L ? 0L : time - startTime;
    }

    /**
     * Wakes the worker so it re-reads its queues and timers; callable from any thread.
     */
    public void wake()
    {
        synchronized (handler)
        {
            waker.wakeWaiters(handler);
        }
    }

    /**
     * A ready handler for a channel: each time the channel signals, the task is queued on this
     * program.
     */
    public Stoppable register(final Runnable task)
    {
        return new Stoppable()
        {
            public void onReadyToRead()
            {
                // submit is safe to call from any thread. From a thread other than the program's,
                // the task goes through externalQueue and the worker is woken.
                submit(task);
            }
        };
    }

    /**
     * A child for the owner of a timed task: when the owner ends, the task's timer is cancelled.
     */
    public StatusListener2 guard(Runnable task)
    {
        return new TimerGuard(this, task);
    }

    static final class TimerGuard extends SequentialTaskRunner
    {
        private final Runnable task;

        TimerGuard(Program program, Runnable task)
        {
            super(program);
            this.task = task;
        }

        @Override
        protected void onStop()
        {
            // Removes the task's timer entry from the program when this runner stops.
            timer.cancel(task);
        }
    }
}
