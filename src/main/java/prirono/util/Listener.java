/*
 * Collects Runnable callbacks in an insertion-ordered set and runs them when fired, either on
 * every fire or, in one-shot mode, only once. A one-shot listener marks itself fired by setting
 * its set to null. After that, register runs each new callback at once, remove returns false and
 * isFired reports true. The wrap methods return Runnables bound to this listener; the
 * GuardedRunnable from wrap removes its task from the listener when run.
 */
package prirono.util;

import prirono.Preconditions;
import prirono.collections.util.BaseCollection;
import prirono.collections.util.LinkedHashSet;
import prirono.collections.util.RingDeque;

public final class Listener implements Runnable
{
    private final boolean oneShot;
    private LinkedHashSet callbacks;

    public Listener()
    {
        this(false);
    }

    public Listener(final boolean oneShot)
    {
        this.callbacks = new LinkedHashSet(4);
        this.oneShot = oneShot;
    }

    public void run()
    {
        this.fire();
    }

    public void fire()
    {
        if (this.callbacks != null)
        {
            if (this.callbacks.isEmpty())
            {
                if (this.oneShot)
                {
                    this.callbacks = null;
                }
            }
            else if (this.callbacks.size()==1)
            {
                // With a single callback, a one-shot listener is marked fired before the call. A
                // register made from inside that callback therefore runs immediately instead of
                // being added to a set that is about to be dropped.
                Runnable runnable = (Runnable)this.callbacks.firstKey();
                if (this.oneShot)
                {
                    this.callbacks = null;
                }
                runnable.run();
            }
            else
            {
                BaseCollection pending;
                if (this.oneShot)
                {
                    pending = this.callbacks;
                    this.callbacks = null;
                }
                else
                {
                    // A repeating listener keeps its set, so the callbacks are taken through
                    // toArray into a separate RingDeque before being handed to TaskRunner.runAll,
                    // rather than passing the set itself.
                    pending = new RingDeque(this.callbacks.toArray(), false);
                }
                TaskRunner.runAll(pending);
            }
        }
    }

    public void register(final Runnable runnable)
    {
        if (this.oneShot && this.callbacks == null)
        {
            runnable.run();
        }
        else
        {
            this.callbacks.add(runnable);
        }
    }

    public boolean remove(final Runnable runnable)
    {
        return this.callbacks != null ? this.callbacks.removeKey(runnable) : false;
    }

    public Runnable wrap(final Runnable runnable)
    {
        return new GuardedRunnable(this, runnable);
    }

    public Runnable addAndWrap(final Runnable runnable)
    {
        this.register(runnable);
        return this.wrap(runnable);
    }
    
    public Runnable wrapOnce(final Runnable runnable)
    {
        return new ExecutorTask(this, runnable);
    }

    public boolean isFired()
    {
        Preconditions.checkState(this.oneShot);
        return this.callbacks == null;
    }

    public String toString()
    {
        return this.callbacks == null
            ? "Listener(" + super.toString() + "," + this.oneShot + ",fired)"
            :"Listener(" + super.toString() + "," + this.oneShot + "," + this.callbacks.size() + ")";
    }
}
