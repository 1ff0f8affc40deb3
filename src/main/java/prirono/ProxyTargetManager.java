package prirono;

import prirono.util.EventSource;
import prirono.util.Listener;

/**
 * Session manager class
 */
public final class ProxyTargetManager extends TaskScheduler2 {
    private TaskFactory config;
    private KeepAliveManager mainPipe;
    public final ServiceChannelFactory endpoint;
    public final prirono.util.Listener callbacks = new prirono.util.Listener();
    /**
     * Run on every change of the network target, after the callbacks; they stay registered.
     */
    public final prirono.util.EventSource listeners = new prirono.util.EventSource();
    /**
     * startSeq is taken from the shared sequence only when a config is given; it then serves as
     * readySeq for later target states.
     */
    private long startSeq = 1;
    private final Listener runQueue = new Listener();

    private final Monitor lock = Monitor.monitorOf(this);
    private TargetState targetState;
    /**
     * The sequence starts at 1, so the first number handed out is 2.
     */
    private long sequence = 1;

    private final Runnable tickTask = new StartWorkerTask(this);

    @Override
    protected void onReady() {
        // The tick task is cancelled only when a config is present.
        if (this.config != null) {
            Log2.log((Object) ("{%]9u4" + this.startSeq), 15, "{%]24m");
            timer.cancel(this.tickTask);
        }
    }

    public Position createRequest() {
        synchronized (this.lock) {
            // The new sequence number and the ready position are read under the same lock, so both
            // come from one snapshot.
            return new Position(++this.sequence, this.targetState.readySeq);
        }
    }

    /**
     * The ready position, the target sequence and whether there is no target, read under one lock.
     */
    public PositionSnapshot snapshot() {
        synchronized (this.lock) {
            return new PositionSnapshot(new Position(0L, this.targetState.readySeq),
                this.targetState.targetSeq, this.targetState.noTarget);
        }
    }

    /**
     * The position reached so far: the ready sequence.
     */
    public Position getPosition() {
        synchronized (this.lock) {
            return new Position(0L, this.targetState.readySeq);
        }
    }

    public TargetState currentState() {
        synchronized (this.lock) {
            return this.targetState;
        }
    }

    private void updateTarget(ProxyConfig newTarget) {
        // A null target keeps the current target and epoch, sets noTarget, and stamps the state
        // with a fresh sequence number.
        if (newTarget == null) {
            long seq;
            synchronized (this.lock) {
                seq = this.nextSequence();
                this.targetState = new TargetState(this.targetState.target, this.startSeq, seq, this.targetState.epochSeq, true, false, null);
            }
            Log2.log((Object) ("{%]k8I" + this.startSeq + "{%]dx3" + seq), 15, "{%]24m");
        } else {
            long seq, startSeq;
            synchronized (this.lock) {
                seq = this.nextSequence();
                // A target unequal to the current one opens a new epoch at seq. An equal target
                // keeps both the old target and the old epoch.
                boolean newEpoch = !newTarget.equals(this.targetState.target);
                startSeq = newEpoch ? seq : this.targetState.epochSeq;
                this.targetState = new TargetState(newEpoch ? newTarget : this.targetState.target, this.startSeq, seq, startSeq, false, false, null);
            }
            Log2.log((Object) ("{%]NRU" + this.startSeq + "{%]dx3" + seq + "{%]hsS" + startSeq + "{%]ZAW\n{%]t/n" + newTarget + "{%]FDT\n" + newTarget.describe()), 15,
                    "{%]24m");
        }
        // Queued work and callbacks run only after the lock is released and the new state is in
        // place.
        this.runQueue.run();
        this.callbacks.fire();
        this.listeners.run();
    }

    /**
     * Create a request for a stream range, completed once the ready position allows it.
     * 
     * @param l the program to run on
     * @param startPos the initial read position
     * @param limit the final read position, or null
     * @return the request
     */
    public ChainedRequest subscribe(Program l, Position startPos, Position limit) {
        ChainedRequest c = new ChainedRequest(this, l);

        // With no limit: without a config, or while a target exists, reading is assigned from
        // startPos at once. With no target, the request completes if readySeq has reached
        // startPos; otherwise it waits for readySeq + 1 and then loads.
        if (limit == null) {
            TargetState end = this.currentState();
            if (this.config == null) {
                ChainedRequest.assignFrom(c, startPos);
            } else if (!end.noTarget) {
                ChainedRequest.assignFrom(c, startPos);
            } else if (end.readySeq >= startPos.seqNo) {
                ChainedRequest.completeOf(c);
            } else {
                TaskQueue3 f = this.waitUntil(l, end.readySeq + 1);
                c.attach(f);
                f.submit(new FutureLoadTask(this, c, l, startPos, limit));
            }
        } else {
            // With a limit: it completes at once without a config, or when limit.byteOffset is at
            // least startPos.seqNo. Otherwise it waits for byteOffset + 1.
            if (this.config == null) {
                ChainedRequest.completeOf(c);
            } else if (limit.byteOffset >= startPos.seqNo) {
                ChainedRequest.completeOf(c);
            } else {
                TaskQueue3 f = this.waitUntil(l, limit.byteOffset + 1);
                c.attach(f);
                f.submit(new RequestTask(this, c, limit, l, startPos));
            }
        }
        return c;
    }

    public ProxyTargetManager(Program l, ProxyConfig updater, TaskFactory config, ServiceChannelFactory factory) {
        super(l);
        this.config = config;
        this.endpoint = factory;
        // The initial state has readySeq, targetSeq and epochSeq all 0. With a config, startSeq is
        // drawn from the sequence and the sixth flag is set.
        targetState = new TargetState(updater, 0, 0, 0, false, false, null);
        if (config != null) {
            startSeq = this.nextSequence();
            targetState = new TargetState(targetState.target, targetState.readySeq, targetState.targetSeq, targetState.epochSeq, targetState.noTarget, true, null);
        }
        mainPipe = new KeepAliveManager(l, this, factory);
        attach((TaskQueue3) mainPipe);
    }

    public long nextSequence() {
        synchronized (this.lock) {
            return ++this.sequence;
        }
    }

    /**
     * Get a handle to a task that completes once the target position is ready
     * 
     * @param l the program's connection
     * @param targetPos the target position
     */
    public TaskQueue3 waitUntil(Program l, long targetPos) {
        // Without a config, or when the ready position has already reached targetPos, an immediate
        // handle is returned instead of waiting.
        if (this.config == null)
            return InlineExecutor.completedOk(l);
        synchronized (this.lock) {
            if (this.targetState.readySeq >= targetPos)
                return InlineExecutor.completedOk(l);
        }
        return ThreadSafeEvent.create(l, timer, new SessionCallback(this, targetPos));
    }

    static boolean attachPending(ProxyTargetManager x, TaskQueue3 p) {
        return x.attach(p);
    }

    /**
     * The network state: this manager, whose listeners hear of each target change.
     */
    public ProxyTargetManager getNetworkState() {
        return this;
    }

    static Listener runQueueOf(ProxyTargetManager x) {
        return x.runQueue;
    }

    public StatusListener2 createWatch(Program l, long lastKnownEpoch) {
        ForwardingChannel v = new ForwardingChannel(l);
        ExpiryCheck cb = new ExpiryCheck(this, lastKnownEpoch, v);
        v.setSubscription(this.callbacks.addAndWrap(l.wrap(cb)));
        l.enqueue(cb);
        return v;
    }

    public KeepAliveManager getMainPipe() {
        return this.mainPipe;
    }

    static Monitor lockOf(ProxyTargetManager x) {
        return x.lock;
    }

    static TaskFactory configOf(ProxyTargetManager x) {
        return x.config;
    }

    /**
     * The connector a StartWorkerTask is running for this manager; set before it starts.
     */
    private HttpConnector connector;

    static void setConnector(ProxyTargetManager x, HttpConnector connector) {
        x.connector = connector;
    }

    static void setStartSeqOf(ProxyTargetManager x, long startSeq) {
        x.startSeq = startSeq;
    }

    static void updateTargetOf(ProxyTargetManager x, ProxyConfig t) {
        x.updateTarget(t);
    }

    static long startSeqOf(ProxyTargetManager x) {
        return x.startSeq;
    }

    static Runnable tickTaskOf(ProxyTargetManager x) {
        return x.tickTask;
    }

    static void setStateOf(ProxyTargetManager x, TargetState u) {
        x.targetState = u;
    }

    static TargetState stateOf(ProxyTargetManager x) {
        return x.targetState;
    }
}
