/*
 * A task that, when it ends, runs two sets of Runnables: deferredTasks inside applyStateValue
 * while depth is raised, then pendingTasks once depth is back to zero. Each set is replaced by
 * null when drained, and from then on enqueue and submit run jobs immediately instead of storing
 * them. enter and checkIn bracket work with a key and the depth count, so pendingTasks wait until
 * every entered call has checked in. attach and notifyPeer link this queue to another TaskQueue3
 * so that one learns this queue's outcome.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedHashSet;
import prirono.collections.util.ObjectSet;
import prirono.util.Runnables;

public class DeferredTaskQueue extends TaskBase implements TaskQueue3, Tagged2
{
    /**
     * Becomes null once drained; getRootKind reports exactly that.
     */
    private LinkedHashSet pendingTasks = new LinkedHashSet(7);
    private LinkedHashSet deferredTasks = new LinkedHashSet(7);
    /**
     * Open enter calls, plus one while applyStateValue runs the deferred drain.
     */
    private int depth = 0;
    /**
     * Keys given to enter; checkIn requires its key to be here.
     */
    private final ObjectSet activeSet = new ObjectSet(7);

    private void drainPending(){
        // Runs only after the task has ended, with no open enter and before any earlier drain; the
        // field is nulled before jobs run, so jobs submitted during the drain run at once instead
        // of joining the set being walked.
        if(!hasEnded() || depth > 0 || pendingTasks == null)
            return;
        if(pendingTasks.isEmpty())
            pendingTasks = null;
        else if(pendingTasks.size() == 1){
            Runnable job = (Runnable)pendingTasks.firstKey();
            pendingTasks = null;
            job.run();
        }
        else{
            CollectionCursor cursor = pendingTasks.iterator();
            pendingTasks = null;
            while(cursor.hasNext())
                ((Runnable)cursor.next()).run();
        }
        // Called after the jobs ran, also when the set was empty, but not when it was already
        // null.
        onDrain();
    }

    protected void onDrain() { }

    /**
     * Remove a queued task from the task queue.
     */
    @Override
    public final boolean remove(Runnable job)
    {
        if(job == null)
            Preconditions.checkStateMessage(false, "{%]NsW");
        // After the drain nothing is stored, so removal reports false.
        return pendingTasks != null? pendingTasks.removeKey(job): false;
    }

    protected final boolean enqueue(Runnable job)
    {
        if(job == null)
            throw new NullPointerException();
        boolean res;
        // While the deferred set exists the job is stored and the add result returned; afterwards
        // the job runs now and false is returned.
        if(deferredTasks != null)
            res = deferredTasks.add(job);
        else{
            job.run();
            res = false;
        }
        return res;
    }

    protected final void checkIn(Object key)
    {
        // An unknown key fails the state check; a checkIn with depth already at zero is unbalanced
        // and only logged.
        if(!activeSet.containsKey(key))
            Preconditions.checkStateMessage(false, "{%]OOp"+activeSet.size()+"{%]TE3"+key);
        if(depth <= 0)
            Log2.log((Object)("{%]ULT"+this+"{%]33w"+getClass()), 5, "{%]jl+");
        else{
            --depth;
            // The checkIn that brings depth to zero after the task ended releases the pending
            // jobs.
            drainPending();
        }
    }

    @Override
    public final boolean getRootKind()
    {
        return pendingTasks == null;
    }

    /**
     * If the target has already drained, only isInProgress is reported. If this queue has drained, the
     * target is finished with this queue's outcome. Otherwise a NotifyTask is queued on the target
     * and either run now or deferred.
     */
    protected boolean attach(TaskQueue3 target)
    {
        boolean res = false;
        // A target already drained is not linked; only isInProgress is returned.
        if(target.getRootKind())
            res = isInProgress();
        else if(pendingTasks == null)
            target.onStatus(getOutcome());
        else{
            // The notifier is queued on the target and stored in the deferred set;
            // unsubscribeDeferred builds a fresh ChildCompleter for the same pair, so removal only
            // finds this one if the two compare equal.
            ChildCompleter notifier = new ChildCompleter(this, target);
            target.submit(notifier);
            if(deferredTasks == null)
                notifier.run();
            else{
                // true is returned only when the notifier was stored and this queue is still in
                // progress.
                if(!deferredTasks.add(notifier))
                    Log2.log((Object)("{%]/UC"+target), 5, "{%]jl+");
                res = isInProgress();
            }
        }
        return res;
    }

    private void drainDeferred()
    {
        // Same null-before-run pattern as drainPending, so jobs enqueued or attached during the
        // drain run immediately.
        if(deferredTasks != null){
            if(deferredTasks.isEmpty())
                deferredTasks = null;
            else if(deferredTasks.size() == 1){
                Runnable op = (Runnable)deferredTasks.firstKey();
                deferredTasks = null;
                op.run();
            }
            else{
                CollectionCursor cursor = deferredTasks.iterator();
                deferredTasks = null;
                while(cursor.hasNext())
                    ((Runnable)cursor.next()).run();
            }
        }
    }

    protected final boolean unsubscribeDeferred(TaskQueue3 target)
    {
        boolean res;
        if(!target.getRootKind() && deferredTasks != null){
            ChildCompleter notifier = new ChildCompleter(this, target);
            deferredTasks.removeKey(notifier);
            target.remove(notifier);
            res = true;
        }
        else
            res = false;
        return res;
    }

    public DeferredTaskQueue(Program pp)
    {
        super(pp);
    }

    @Override
    protected final boolean applyStateValue(int newState, Object param)
    {
        checkProgramThread();
        boolean res;
        // Only shutdown codes end the task; any other code is logged and replaced by 40025.
        if(!StatusCodes.isShutdownCode(newState)){
            Log2.log((Object)("{%]aIO"+StatusCodes.describe(newState)), 5, "{%]jl+");
            newState = 40025;
        }
        // An ended task ignores further states and returns false.
        if(hasEnded())
            res = false;
        else{
            Object value = transform(newState, param);
            // If transform itself ended the task the state is not set again; with nothing deferred
            // the method returns at once and skips both drains.
            if(!hasEnded()){
                // transform must neither turn okOutcome into another value nor produce
                // okOutcome from one.
                if((value == TaskTypes.okOutcome) != (param == TaskTypes.okOutcome))
                    Preconditions.checkStateMessage(false, "{%]a97"+this);
                setState(newState, value);
                res = true;
            }
            else if(deferredTasks == null)
                return true;
            else
                res = true;
            // depth stays raised during the deferred drain so checkIn calls from those jobs cannot
            // release pendingTasks early; the drainPending after the decrement runs them.
            ++depth;
            cachedOutcome = null;
            onStart();
            drainDeferred();
            --depth;
            onEnd();
            drainPending();
        }
        return res;
    }

    protected final void notifyPeer(TaskQueue3 target, 
        boolean logging, int code, boolean enqueue,
        String message)
    {
        // The action is always submitted to the target; only when the target stored it and enqueue
        // is true is a runnable for target and action also passed to enqueue, which may run it
        // now.
        DeferredAction task = new DeferredAction(this, 
            logging, target, code, message);
        if(target.submit(task) && enqueue)
            enqueue(Runnables.toRunnable(target, task));
    }

    protected final int swapState(int newState)
    {
        int oldState;
        // Only running codes are accepted, and only while in progress; every path returns the
        // state as it was before the call.
        if(!StatusCodes.isRunningCode(newState)){
            Log2.log((Object)("{%]0sZ"+StatusCodes.describe(newState)), 5, "{%]jl+");
            oldState = this.state;
        }
        else if(isInProgress()){
            oldState = this.state;
            this.state = newState;
        }
        else
            oldState = this.state;
        return oldState;
    }

    @Override
    public final boolean submit(Runnable job)
    {
        if(job == null)
            Preconditions.checkArgumentMessage(false, "{%]mxe");
        final boolean res;
        // Mirrors enqueue but on pendingTasks, so jobs here run after the deferred ones.
        if(pendingTasks != null)
            res = pendingTasks.add(job);
        else{
            job.run();
            res = false;
        }
        return res;
    }

    protected final void onStart()
    {
    }

    protected final void onEnd()
    {
    }

    protected final boolean enter(Object key)
    {
        boolean res;
        // After the pending drain, enter returns false and counts nothing; a true result must be
        // paired with checkIn of the same key, and entering a key already present fails the state
        // check.
        if(getRootKind())
            res = false;
        else
        {
            ++depth;
            if(!activeSet.add(key))
                Preconditions.checkStateMessage(false, "{%]iZs"+key);
            res = true;
        }
        return res;
    }

    protected final Runnable wrapTask(Object res)
    {
        return new ManagedTask(this, res);
    }

    protected final void sendTo(TaskQueue3 target)
    {
        // Enqueues the target's runnable; attachAndNotify instead skips enqueue and then attaches.
        notifyPeer(target, true, 0, true, "\ueecc");
    }

    /**
     * Overrides must keep okOutcome in and out together, or applyStateValue fails its state check.
     */
    protected Object transform(int newState, Object param)
    {
        return param;
    }

    protected final boolean attachAndNotify(TaskQueue3 target)
    {
        notifyPeer(target, true, 0, false, "\ueecc");
        return attach(target);
    }

    static LinkedHashSet deferredOf(DeferredTaskQueue queue)
    {
        return queue.deferredTasks;
    }

    public final boolean isFinished()
    {
        return hasEnded();
    }

    /**
     * The count of open enter calls.
     */
    final int getDepth()
    {
        return depth;
    }

    /**
     * Applies the code with its description as value.
     */
    protected final boolean applyCode(int code)
    {
        return applyStateValue(code, StatusCodes.describe(code));
    }

    /**
     * Takes over the outcome of the finished request; a non-empty message labels its value. A
     * request without a value counts as state 40025 with its label as value.
     */
    protected final boolean attachWithMessage(TaskQueue3 request, String message)
    {
        // Example: a request with null value and label L becomes state 40025 with value L; with
        // message m it becomes a MessageKey of the request and m; okOutcome is never wrapped.
        int code = request.getStateCode();
        Object value = request.getValue();
        if(value == null){
            value = request.getLabel();
            code = 40025;
        }
        if(message != null && message.length() != 0 && value != TaskTypes.okOutcome)
            value = new MessageKey(request, message);
        return applyStateValue(code, value);
    }
}
