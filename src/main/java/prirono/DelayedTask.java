/*
 * Runs execute() once after a fixed delay on the owner's scheduler, and only while the owner's
 * isInProgress() is true. The scheduled flag records a run pending with the scheduler; cancelled
 * covers a pending run the scheduler could not withdraw, so that run does nothing when it fires
 * and just clears the flag.
 */
package prirono;

public abstract class DelayedTask implements Runnable {
    private final int delayMillis;
    private final TaskQueue3 owner;
    private boolean cancelled;
    private boolean scheduled;

    @Override
    public final void run() {
        // run() may only come from a pending schedule; a call with nothing scheduled fails this
        // check.
        Preconditions.checkArgument(this.scheduled);
        this.scheduled = false;
        if (this.cancelled) {
            this.cancelled = false;
        } else if (this.owner.isInProgress()) {
            execute();
        }
    }

    public final void schedule() {
        // Withdrawing any pending run first means each call restarts the full delay.
        if (this.owner.getScheduler().cancel(this)) this.scheduled = false;
        if (this.owner.isInProgress()) {
            this.cancelled = false;
            if (!this.scheduled) {
                this.scheduled = true;
                this.owner.getScheduler().schedule(this.delayMillis, this);
            }
        }
    }

    public final void setScheduled(boolean flag) {
        if (flag) {
            schedule();
        } else {
            cancel();
        }
    }

    public DelayedTask(TaskQueue3 owner, int delayMillis) {
        this.owner = owner;
        this.delayMillis = delayMillis;
    }

    public final void cancel() {
        if (this.owner.getScheduler().cancel(this)) this.scheduled = false;
        this.cancelled = true;
    }

    public final void runIfReady() {
        if (this.owner.isInProgress()) {
            cancel();
            execute();
        }
    }

    public DelayedTask(TaskQueue3 owner) {
        this(owner, -1);
    }

    public final boolean isScheduledActive() {
        return this.scheduled && !this.cancelled;
    }

    protected abstract void execute();
}
