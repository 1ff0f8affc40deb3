package prirono;

import prirono.util.ByteReader;

/**
 * Rate-shaped stream. budget counts bytes sent that have not yet decayed. A burst window (hasSlot)
 * raises the allowance, and the stream suspends when the allowance is used up.
 */
public final class ThrottledStream extends DelegatingStream implements LifecycleHandle {

    private RouteHandle sink = null;
    private boolean hasSlot;
    private boolean suspended = false;
    private final Runnable resumeTask = new ThrottleResumeTask(this);
    private int budget;
    private long lastTime;
    private long totalBytes;
    private Reloadable pending;
    private Clock counter = null;

    ThrottledStream(final ChannelHandler inner, final ShapingConfig shapingConfig) {
        super(inner);
        this.metrics = shapingConfig.createState(this);
        this.lastTime = inner.getScheduler().nowMillis();
        this.budget = 0;
        meter = new ThroughputCounter(this.getScheduler());
        this.inner.setReadHandler(this.getScheduler().register(resumeTask));
        
    }

    @Override
    public void setWriteHandler(final Reloadable pending) {
        if (!hasEnded()) {
            this.pending = pending;
            if (!suspended) inner.setWriteHandler(pending);
        }
    }

    @Override
    public void clearWriteHandler(final Reloadable pending) {
        this.pending = null;
        if (!suspended) inner.clearWriteHandler(pending);
    }

    private void refill() {
        final long nowMillis = this.getScheduler().nowMillis();
        // Decay is elapsed ms times count(). For example, 10 ms at 100 takes off 1000. A gap
        // longer than pendingCount() resets everything. Going below zero while a window is open
        // closes it.
        if (nowMillis != lastTime) {
            if (hasSlot) {
                if (nowMillis <= lastTime + metrics.pendingCount()) {
                    // The int cast is reached only when the gap is within pendingCount().
                    final int overDelay = (int) (nowMillis - lastTime);
                    budget -= overDelay * metrics.count();
                    if (budget < 0) closeWindow();
                } else closeWindow();
            } else if (budget != 0) if (nowMillis <= lastTime + metrics.pendingCount()) {
                final int overDelay = (int) (nowMillis - lastTime);
                budget -= overDelay * metrics.count();
                if (budget < 0) budget = 0;
            } else budget = 0;
            lastTime = nowMillis;
        }
    }

    private void openWindow() {
        Preconditions.checkArgument(!hasSlot);
        hasSlot = true;
        budget += metrics.pendingCount();
    }

    private void closeWindow() {
        Preconditions.checkArgument(hasSlot);
        hasSlot = false;
        budget = 0;
    }

    @Override
    public void flush() {
        this.getScheduler().ensureProgramThread();
        if (isInProgress()) resumeTask.run();
    }

    private void consume(final int amount) {
        if (amount != 0) {
            if (sink != null) this.counter.setPosition(totalBytes += amount);
            budget += amount;
            // The window opens only when budget hits the non-window limit exactly.
            if (budget == metrics.countWhere(hasSlot) && !hasSlot) openWindow();
            meter.addBytes(amount);
        }
    }

    /**
     * Clears the inner write handler while suspended. The resume delay is budget / count() minus
     * 200 ms; for example, 50000 / 100 gives 300 ms.
     */
    private void suspend() {
        if (!suspended) {
            suspended = true;
            if (pending != null) inner.clearWriteHandler(pending);
            int delay = (budget / metrics.count()) - 200;
            this.getScheduler().schedule((long) delay, resumeTask);
        }
    }

    @Override
    public void connect() {
        this.getScheduler().ensureProgramThread();
        refill();
        if (hasSlot) {
            // Drops the burst allowance and any budget it paid for, without going negative.
            budget = Math.max(0, budget - metrics.pendingCount());
            hasSlot = false;
        }
    }

    /**
     * Ends a rate update begun by connect: a suspended stream is released, so that it is measured
     * against the new rates.
     */
    @Override
    public void disconnect() {
        this.getScheduler().ensureProgramThread();
        if (isInProgress()) resumeTask.run();
    }

    private int reserve(final int length) {
        refill();
        // Allowance is the limit minus budget. For example, a limit of 8000 with a budget of 3000
        // lets up to 5000 bytes through.
        final int flow = metrics.countWhere(hasSlot) - budget;
        if (flow > 0) return Math.min(length, flow);
        else {
            suspend();
            return 0;
        }
    }

    @Override
    public int readInto(final ByteReader frame, final int length) {
        // Uses the smaller of the frame length and the requested length.
        final int max = Math.min(frame.length(), length);
        int n;
        if (!hasEnded() && max > 0 && !suspended) {
            n = inner.readInto(frame, reserve(max));
            consume(n);
        } else n = 0;
        return n;
    }

    static Reloadable getPending(final ThrottledStream abb) {
        return abb.pending;
    }

    static boolean isSuspended(final ThrottledStream abb) {
        return abb.suspended;
    }

    static void setSuspended(final ThrottledStream abb, final boolean suspended) {
        abb.suspended = suspended;
    }

    @Override
    public int write(final byte[] bytes, final int off, final int len) {
        final int wrote;
        if (!hasEnded() && len > 0 && !suspended) {
            wrote = inner.write(bytes, off, reserve(len));
            consume(wrote);
        } else wrote = 0;
        return wrote;
    }

    private final Metrics metrics;

    private final ThroughputCounter meter;

    @Override
    public String toString() {
        return inner + "{%]OJG";
    }
}
