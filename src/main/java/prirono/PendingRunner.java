/*
 * Task runner that starts idle in state 10005 and queues jobs in a DeferredRunner until it is
 * activated. execute must be called on the program thread and only enqueues. swapMode runs the
 * queue when a state change moves the runner from idle to active.
 */
package prirono;

public class PendingRunner extends SequentialTaskRunner implements TaskQueue {
    /**
     * Jobs waiting for activation
     */
    private final DeferredRunner idleTask = new DeferredRunner();

    @Override
    public ConfigNode getRouteInfo() {
        return null;
    }

    /**
     * @param context The current context
     */
    public PendingRunner(Program context) {
        super(context);
        this.submit(this.idleTask);
        // Set after submit, so the runner is idle once construction ends.
        this.state = 10005;
    }

    @Override
    protected int swapMode(int newState) {
        boolean wQ = this.isActive();
        newState = super.swapMode(newState);
        // The idle-to-active check compares isActive before and after the super call, so the queue
        // is not run again for later changes.
        if (!wQ && this.isActive()) {
            this.idleTask.run();
        }
        return newState;
    }

    @Override
    public final boolean isActive() {
        return this.state != 10005;
    }

    /**
     * Leave the idle state
     */
    public final void activate() {
        if (this.state == 10005) {
            this.swapMode(10000);
        }
    }

    @Override
    public final void execute(Runnable job) {
        timer.ensureProgramThread();
        this.idleTask.enqueue(job);
    }
}
