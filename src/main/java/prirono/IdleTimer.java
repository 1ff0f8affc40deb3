package prirono;

/**
 * One entry of an AbstractConnectionPool: how often it is requested and used, and an idle timer
 * that calls onTimeout when rescheduled and not cancelled in time. An entry whose connection
 * ended early backs off before it is chosen again.
 */
public abstract class IdleTimer implements Runnable {
    /** Idle time before onTimeout runs, in ms. */
    private static final long IDLE_MS = 10000L;
    /** A connection that ends within this many ms of its attach counts as failed. */
    private static final long MIN_LIFETIME_MS = 5000L;

    protected final AbstractConnectionPool owner;

    /** Set by the pool: children using this entry, rebuilt on every selection. */
    int useCount;
    /** Set by the pool when a child attaches; 0 while no connection is attached. */
    long connectedAt;
    /** Children that may use this entry at once. */
    int maxUses = 2;
    /** True while a connection request is pending in the pool. */
    boolean queued;
    int priority;

    private boolean active = true;
    private int requests;
    private int failures;
    private long backoffUntil;

    protected IdleTimer(AbstractConnectionPool owner) {
        this.owner = owner;
    }

    protected abstract void onTimeout();

    public final void run() {
        if (this.active)
            onTimeout();
    }

    protected final void setActive(boolean active) {
        this.active = active;
        if (!active)
            this.owner.timer.cancel(this);
    }

    /**
     * Restarts the idle timer.
     */
    final void reschedule() {
        this.owner.timer.schedule(IDLE_MS, this);
    }

    final boolean isUnavailable() {
        return !this.active;
    }

    final boolean isBackingOff(long now) {
        return now < this.backoffUntil;
    }

    /**
     * Higher is better: the priority first, each recent failure costs 10.
     */
    final int score() {
        return this.priority * 100 - this.failures * 10;
    }

    /**
     * Alternates with the pool's direction flag, so entries with equal scores take turns.
     */
    final int penalty(boolean direction) {
        return direction == ((this.requests & 1) == 0) ? 1 : 0;
    }

    final void onRequested() {
        this.requests++;
    }

    /**
     * The child stopped using this entry. An early end counts as a failure and backs the entry
     * off for 1 s per failure in a row (at most 60 s); a long-lived one clears the failures.
     */
    final void release(WindowedSender sender) {
        long now = this.owner.timer.nowMillis();
        if (this.connectedAt != 0L && now - this.connectedAt < MIN_LIFETIME_MS) {
            this.failures++;
            this.backoffUntil = now + Math.min(60000L, 1000L * this.failures);
        } else {
            this.failures = 0;
        }
        this.connectedAt = 0L;
    }
}
