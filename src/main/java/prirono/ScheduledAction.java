package prirono;

public abstract class ScheduledAction implements Runnable {

    boolean scheduled;
    boolean cancelled;

    final Program scheduler;
    final TaskQueue3 owner;
    final Monitor lock;


    ScheduledAction(TaskQueue3 owner, Monitor lock) {
        scheduler = owner.getScheduler();
        this.owner = owner;
        this.lock = lock;
    }

    /**
     * The scheduled flag prevents duplicate posts. If post() returns false the flag stays false,
     * so a later call tries again.
     */
    final void schedule(){
        if (!scheduled) scheduled = scheduler.submit(this);
    }

    @Override
    public final void run() {
        // A failed owner or a cancel skips all three hooks.
        if(this.owner.hasEnded() || this.cancelled) return;
        beforeRun();
        synchronized (this.lock) {
            // Cleared inside the lock before doRun, so a schedule() made during doRun posts a
            // fresh run.
            scheduled = false;
            doRun();
        }
        afterRun();
    }

    // called outside the lock
    abstract void beforeRun();
    // called inside the lock
    abstract void doRun();
    // called outside the lock after doRun()
    abstract void afterRun();
}
