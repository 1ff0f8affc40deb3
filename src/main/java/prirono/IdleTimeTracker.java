/*
 * Splits a loop's time into work and wait periods, adding them to Clock counters opened under a
 * RouteHandle. Calls must come in the order onProgress (entering a wait, with a timeout),
 * optionally onCancel (which stamps the notify time), then onComplete. Through that order, phase
 * goes from 2 to 0, to 1, and back to 2, and the checks report any other order. onComplete divides
 * the time past the deadline or the notification among the wakeup counters. Work time is added on
 * the next onProgress.
 */
package prirono;

public final class IdleTimeTracker implements Marker2, TransferCallbacks {
    private long lastWaitStart = -1L;
    private long lastStart = -1L;
    private long lastEnd = -1L;
    /**
     * When the wait ended: set by onCancel, or by onComplete if no onCancel came.
     */
    private long lastStamp = -1L;
    /**
     * Starts at the same constant onProgress uses for a zero timeout.
     */
    private long deadline = 3155695200000L;
    /**
     * 2 outside a wait, 0 during one, and 1 once onCancel has stamped its end.
     */
    private int phase = 2;
    private final Runnable listener = new StatsUpdateTask(this);
    private Program clock;
    private Clock workInterval;
    private Clock waitOverhead;
    private Clock idleTime;
    private Clock wakeupWaitTime;
    private Clock wakeupNotifyTime;
    private Clock wakeupWaitNotifyTime;
    private Clock workTime;

    public IdleTimeTracker(Program clock, RouteHandle handle, boolean periodOverride) {
        this.clock = clock;
        handle.post(listener);
        // periodOverride adds bit 32 to the flags of the two clocks opened directly on the handle;
        // the five under time use fixed flags of 52.
        long perTimeout = periodOverride ? 32 : 0;
        workInterval = handle.openRange("workinterval",
                0x100000024L | perTimeout, 0L);
        waitOverhead = handle.open("waitoverhead2",
                0x100000004L | perTimeout);
        RouteHandle id = handle.child("time");
        idleTime = id.openRange("idle", 52L, 0L);
        wakeupWaitTime = id.openRange("wakeup_wait", 52L, 0L);
        wakeupNotifyTime = id.openRange("wakeup_notify", 52L, 0L);
        wakeupWaitNotifyTime = id.openRange("wakeup_wait_notify", 52L, 0L);
        workTime = id.openRange("work", 52L, 0L);
    }

    public void onProgress(long timeoutMs) {
        if (phase != 2)
            Preconditions.checkArgumentMessage(false, "{%]1ye" + phase);
        phase = 0;
        lastWaitStart = readClock();
        // Skipped on the first wait, when there is no earlier work period to measure.
        if (lastStart != -1L) {
            workTime.moveBy(lastWaitStart - lastStart);
            workInterval.setPosition(lastWaitStart - lastEnd);
        }
        // A zero timeout sets no deadline of its own, so the field's constant is used.
        deadline = lastWaitStart + (timeoutMs == 0L ? 3155695200000L : timeoutMs);
    }

    public void onComplete() {
        if (phase != 1 && phase != 0)
            Preconditions.checkArgumentMessage(false, "{%]1ye" + phase);

        long now = readClock();
        // Without an onCancel, the wait ends now.
        if (phase == 0)
            lastStamp = now;
        if (lastWaitStart != -1L)
            idleTime.moveBy(Math.min(lastStamp, deadline) - lastWaitStart);
        long waitDuration = now - lastStamp;
        long late = Math.max(now - deadline, 0L);
        // Example: a wait from 100 with deadline 150, onCancel at 140 and completion at 170 gives
        // idle +40, waitDuration 30 and late 20, so wakeup_notify +10, wakeup_wait +0,
        // wakeup_wait_notify +20 and waitoverhead 30.
        long notifyDuration = Math.min(late, waitDuration);
        wakeupNotifyTime.moveBy(waitDuration - notifyDuration);
        wakeupWaitTime.moveBy(late - notifyDuration);
        wakeupWaitNotifyTime.moveBy(notifyDuration);
        waitOverhead.setPosition(Math.max(waitDuration, late));
        // Back outside a wait; the next work period is measured from now.
        phase = 2;
        lastStart = now;
        lastEnd = now;
    }

    public void onCancel() {
        // Only a waiting tracker records the stamp; a second onCancel, or one made outside a wait,
        // is ignored.
        if (phase == 0) {
            phase = 1;
            lastStamp = readWaitClock();
        }
    }

    public long readWaitClock() {
        return clock.notifyTime();
    }

    public long readClock() {
        return clock.nowMillis();
    }

    public long readWorkClock() {
        return clock.getElapsed();
    }

    /**
     * These static accessors let other classes in the package read and set this private state.
     */
    static Clock getWorkTime(IdleTimeTracker tracker) {
        return tracker.workTime;
    }

    static Clock getWorkInterval(IdleTimeTracker tracker) {
        return tracker.workInterval;
    }

    static long getLastEnd(IdleTimeTracker tracker) {
        return tracker.lastEnd;
    }

    static long getLastStart(IdleTimeTracker tracker) {
        return tracker.lastStart;
    }

    static void setLastStart(IdleTimeTracker tracker, long value) {
        tracker.lastStart = value;
    }

    static int getPhase(IdleTimeTracker tracker) {
        return tracker.phase;
    }

}
