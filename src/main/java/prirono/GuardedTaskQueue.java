/*
 * Keeps two one-shot task sets behind a shared monitor. Completion tasks run once, when
 * applyStateValue records a final state. Pending tasks run once the queue has ended and no holder
 * remains active. Holders enter through tryAcquire and leave through release, which count them in
 * activeCount and track each waiter in a set, and a release that brings the count to zero after
 * the end drains the pending tasks. Each set is swapped to null under the lock and then run
 * outside it, so a null set marks that phase as done; after the drain, a task given to accepts
 * runs at once.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedHashSet;
import prirono.collections.util.ObjectSet;

public class GuardedTaskQueue
    extends ResultBase
    implements PeerFilter, Tagged2
{

    /**
     * Returns false without counting once hasEnded() holds. Otherwise it raises activeCount and
     * registers the waiter, and a waiter that is already registered triggers a state check. Each
     * true result should be matched by one release with the same waiter.
     */
    protected final boolean tryAcquire(Object waiter)
    {
        boolean ok = false;
        synchronized (lock) {
            if (!hasEnded()) {
                activeCount++;
                if (!waiters.add(waiter)) {
                    Preconditions.checkStateMessage(false, "{%]CXf" + waiter);
                }
                ok = true;
            }
            return ok;
        }
    }


    /**
     * Unregisters the waiter, lowers activeCount and then tries to drain outside the lock. If the
     * count is already zero or less it only logs and returns, so that call does not drain.
     */
    protected final void release(Object waiter)
    {
        synchronized (lock) {
            if (!waiters.removeKey(waiter)) {
                Preconditions.checkStateMessage(false, "{%]FGs" + waiter);
            }
            if (activeCount <= 0) {
                Log2.log("{%]A3S", 5, "{%]Tf9");
                return;
            }
            activeCount--;
        }
        drainPending();
    }


    /**
     * The first call takes the set and nulls the field under the lock, stores the outcome, then
     * runs each ScheduledTask after the lock is released, so tasks can call back into this queue.
     * Later calls return at once.
     */
    protected final void completeWith(Outcome outcome)
    {
        LinkedHashSet tasks;

        synchronized (lock) {
            if (completionTasks != null) {
                tasks = completionTasks;
                completionTasks = null;
                cachedOutcome = outcome;
            }
            else {
                return;
            }
        }
        for (CollectionCursor cursor = tasks.iterator5(); cursor.hasNext();) {
            ((ScheduledTask)cursor.next()).run();
        }
    }


    public final Object getValue()
    {
        synchronized (lock) {
            return super.getValue();
        }
    }


    /**
     * Uses the given monitor, so this state can be guarded together with other objects that share
     * it.
     */
    public GuardedTaskQueue(Monitor lock)
    {
        pendingTasks = new LinkedHashSet(7);
        completionTasks = new LinkedHashSet(7);
        activeCount = 0;
        waiters = new ObjectSet();
        this.lock = lock;
    }

    /**
     * Runs the pending tasks only once the queue has ended and activeCount is zero or below.
     * Example: after two tryAcquire calls and the end, the first release leaves the count at 1 and
     * does nothing, and the second brings it to 0 and runs each pending task once.
     */
    private void drainPending()
    {
        LinkedHashSet tasks;

        synchronized (lock) {
            if (hasEnded() && activeCount <= 0) {
                if (pendingTasks != null) {
                    tasks = pendingTasks;
                    pendingTasks = null;
                }
                else {
                    return;
                }
            }
            else {
                return;
            }
        }
        for (CollectionCursor cursor = tasks.iterator5(); cursor.hasNext();) {
            ((Runnable)cursor.next()).run();
        }
    }

    /**
     * A code that StatusCodes does not count as a shutdown code is logged and replaced by 40025.
     * Returns false only when the queue had already ended on entry.
     */
    protected final boolean applyStateValue(int code, Object value)
    {
        boolean ok = false;
        if (!StatusCodes.isShutdownCode(code)) {
            Log2.log("{%]6Mo" + StatusCodes.describe(code), 5, "{%]Tf9");
            code = 40025;
        }
        synchronized (lock) {
            if (hasEnded()) {
                return ok;
            }
            // transformValue runs under the lock and may end the queue itself; if it did and the
            // completion tasks were already taken, true is returned with nothing more to do.
            Object result = transformValue(code, value);
            if (hasEnded()) {
                if (completionTasks == null) {
                    return true;
                }
            }
            else {
                // The transformed result must be okOutcome exactly when the input was.
                ok = (result == TaskTypes.okOutcome) ==
                    (value == TaskTypes.okOutcome);
                Preconditions.checkState(ok);
                setState(code, result);
            }
            // activeCount is held above zero while the completion tasks run, so a drainPending
            // reached from one of them returns without running the pending tasks; the count is
            // lowered afterwards and the drain is tried again.
            getOutcome();
            activeCount++;
        }
        completeWith(cachedOutcome);
        synchronized (lock) {
            activeCount--;
        }
        onIdle();
        drainPending();
        return true;
    }

    /**
     * Hook for subclasses to replace the value before it is stored, called with the lock held; the
     * default keeps it unchanged.
     */
    protected Object transformValue(int code, Object value)
    {
        return value;
    }


    /**
     * Uses this object's own monitor.
     */
    public GuardedTaskQueue()
    {
        pendingTasks = new LinkedHashSet(7);
        completionTasks = new LinkedHashSet(7);
        activeCount = 0;
        waiters = new ObjectSet();
        lock = Monitor.monitorOf(this);
    }


    /**
     * Returns true while the pending set exists, even when the task was not in it, and false once
     * the pending tasks have been drained.
     */
    public final boolean rejects(ScheduledTask task)
    {
        synchronized (lock) {
            boolean ok;
            if (pendingTasks != null) {
                pendingTasks.removeKey(task);
                ok = true;
            }
            else {
                ok = false;
            }
            return ok;
        }
    }


    /**
     * True once the pending tasks have been drained.
     */
    public final boolean getRootKind()
    {
        return pendingTasks == null;
    }

    protected final void onIdle()
    {
    }


    /**
     * Non-running codes are logged and ignored. The new code is stored only while isInProgress()
     * holds. The previous code is returned either way.
     */
    protected final int exchangeCode(int newO)
    {
        int old;
        if (!StatusCodes.isRunningCode(newO)) {
            Log2.log("{%]0sZ" + StatusCodes.describe(newO), 5, "{%]Tf9");
            old = state;
        }
        else {
            synchronized (lock) {
                if (isInProgress()) {
                    old = state;
                    state = newO;
                }
                else {
                    old = state;
                }
            }
        }
        return old;
    }


    /**
     * Queues the task and returns true while the pending set exists; after the drain, the task
     * runs on the caller's thread, outside the lock, and false is returned.
     */
    public final boolean accepts(ScheduledTask task)
    {
        synchronized (lock) {
            if (pendingTasks != null) {
                pendingTasks.add(task);
                return true;
            }
        }
        task.run();
        return false;
    }


    public final String getLabel()
    {
        synchronized (lock) {
            return super.getLabel();
        }
    }

    /**
     * Null after drainPending has taken it; accepts and rejects use that to detect the drained
     * phase.
     */
    private LinkedHashSet pendingTasks;
    private LinkedHashSet completionTasks;
    /**
     * Counts holders from tryAcquire plus the completion run in applyStateValue.
     */
    private int activeCount;
    private final ObjectSet waiters;
    /**
     * Guards the fields above; getValue and getLabel also read under it.
     */
    protected final Monitor lock;
}
