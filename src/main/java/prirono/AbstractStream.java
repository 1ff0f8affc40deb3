/*
 * Tracks a stream's progress toward positions that callers request on the program thread, and
 * gives each caller a status listener. request raises the target. When the stream is neither
 * started nor already past the asked position, it queues the lock task and a SeekTransitionTask
 * once and keeps a forwarding listener keyed by that position. seek moves the current position
 * forward and releases listeners at or before it with a failure outcome, while start releases
 * every listener with success. state (0 idle, positive busy) and the started flag are also read
 * and set by package classes through static accessors.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.MultiValueMap;
import prirono.collections.util.ObjectSet;
import prirono.util.Listener;
import prirono.util.Runnables;

public abstract class AbstractStream implements EventSource
{
    /**
     * True from start until the next seek; while it is set, request completes at once with
     * success.
     */
    private boolean started;
    /**
     * 0 means no transition is pending; request and seek set it to 1 when they submit the
     * scheduled task, so that task is not submitted twice.
     */
    private short state;
    public final Listener lockTask = new Listener();
    private final Runnable scheduled =
        new SeekTransitionTask(this);
    private Position currentPos = Position.NONE;
    /**
     * Highest position any request has asked for; seek compares it with currentPos to decide
     * whether more work remains.
     */
    private Position targetPos = Position.NONE;
    protected Position pendingPos = Position.NONE;
    /**
     * Maps each requested position to the forwarding channels waiting on it.
     */
    private final MultiValueMap listeners = new MultiValueMap();

    private Program sink;


    protected AbstractStream(Program host)
    {
        this.sink = host;
    }

    /**
     * Marks the stream started and idle. Passing a null position releases every waiting listener
     * with okOutcome.
     */
    public final void start()
    {
        this.started = true;
        this.state = 0;
        this.sink.submit(this.lockTask);
        this.notifyListeners(TaskTypes.okOutcome, (Position) null);
    }

    /**
     * currentPos only moves forward. Listeners at or before pos are released with connectFailedOutcome.
     */
    public final void seek(Position pos)
    {
        this.started = false;
        // Example: with currentPos 5, seek(3) leaves currentPos at 5 but still releases listeners
        // at or before 3.
        this.currentPos = Position.max(this.currentPos, pos);
        this.notifyListeners(TaskTypes.connectFailedOutcome, pos);
        // If no requested position lies beyond where the stream now is, the stream goes idle;
        // otherwise the transition task is queued unless one already is.
        if (!this.targetPos.isAfter(this.currentPos))
            this.state = 0;
        else if (this.state != 1)
        {
            this.sink.submit(this.scheduled);
            this.state = 1;
        }

        this.sink.submit(this.lockTask);
    }

    protected abstract void onSeek(Position position);

    /**
     * With pos null every listener is taken, otherwise only those keyed at or before pos. Entries
     * are removed during iteration, so each listener is notified once, and the outcome arrives
     * later through one task on the program rather than inline.
     */
    private void notifyListeners(KeyedValue s, Position pos)
    {
        ObjectSet target = new ObjectSet();
        CollectionCursor cursor = this.listeners.entryIterator();

        while (cursor.hasNext())
        {
            Position p = (Position) cursor.next();

            if (pos != null && !p.isAtOrBefore(pos))
                continue;

            target.add(cursor.current());
            ((prirono.collections.util.ListIteratorView) cursor).remove();
        }

        this.sink.submit(new NotifyListenersTask(this, target, s));
    }

    public final StatusListener2 request(Position pos)
    {
        // The fields here are read and written without locks, so callers must be on the program
        // thread.
        this.sink.ensureProgramThread();
        // The target grows even when the call below fails at once.
        this.targetPos = Position.max(pos, this.targetPos);
        StatusListener2 listener;

        if (this.started)
        {
            listener = InlineExecutor.completedOk(this.sink);
        }
        else if (pos.isAtOrBefore(this.currentPos))
        {
            // A position already passed can no longer be reached, so the listener fails
            // immediately.
            listener = InlineExecutor.genericError(this.sink);
        }
        else
        {
            // Only the first waiting request starts the transition; later ones just add a
            // listener.
            if (this.state == 0)
            {
                this.state = 1;
                this.sink.submit(this.lockTask);
                this.sink.submit(this.scheduled);
            }

            ForwardingChannel runner = new ForwardingChannel(this.sink);

            listener = runner;
            // Registered under pos so a later seek or start finds and releases it; a runnable
            // built from the map, pos and listener is also handed to the channel.
            this.listeners.put(pos, (Object) runner);
            runner.submit(Runnables.toRunnable(this.listeners, pos,
                (Object) listener));
        }

        return listener;
    }

    public final boolean isBusy()
    {
        return this.state > 0;
    }

    @Override
    public final Program getScheduler()
    {
        return this.sink;
    }

    static boolean isStartedOf(AbstractStream stream)
    {
        return stream.started;
    }

    public final boolean isStarted()
    {
        return this.started;
    }

    /**
     * Submits the lock task wrapped to run the continuation once, then the continuation itself,
     * and returns a scheduled handle over the lock task wrapping that same continuation.
     */
    public final ScheduledTask wrap(ScheduledTask target)
    {
        OnceTask continuation = new OnceTask(this, target);

        this.sink.submit(this.lockTask.wrapOnce(continuation));
        this.sink.submit(continuation);
        return this.sink.scheduled(this.lockTask.wrap(continuation));
    }

    /**
     * Tasks and queues that wait on this stream; without them the stream is empty.
     */
    private final ObjectSet waiting = new ObjectSet();

    public final void add(ScheduledTask task)
    {
        this.waiting.add(task);
    }

    public final void add(CallbackQueue queue)
    {
        this.waiting.add(queue);
    }

    public final boolean isEmpty()
    {
        return this.waiting.isEmpty();
    }

    /**
     * Started and idle: nothing to move towards.
     */
    public final boolean isPaused()
    {
        return this.started && !this.isBusy();
    }

    /**
     * A stream that is not started takes no work.
     */
    public final boolean isClosed()
    {
        return !this.started;
    }

    /**
     * Seeks again to the position already reached.
     */
    public final void reconnect()
    {
        // currentPos only grows, so this only releases listeners at or before it and re-checks
        // whether a transition is needed; like any seek it clears started.
        this.seek(this.currentPos);
    }

    public final void reconnect(Position pos)
    {
        this.seek(pos);
    }

    /**
     * Writes the state directly, without the checks seek and request make before changing it.
     */
    static void setStateOf(AbstractStream stream, short state)
    {
        stream.state = state;
    }

    static Program sinkOf(AbstractStream stream)
    {
        return stream.sink;
    }

    static short stateOf(AbstractStream stream)
    {
        return stream.state;
    }
}
