package prirono.util;

import prirono.Monitor;
import prirono.SystemClock3;

/**
 * A permit gate.
 * <p>
 * Threads wait until the number of permits is positive.
 */
public final class PermitGate {
    private final Monitor lock = Monitor.monitorOf(this);
    /**
     * Can go negative, because consumePermit subtracts without checking.
     */
    private int permits;

    /**
     * Creates a gate with the given number of permits.
     *
     * @param permits initial number of permits.
     */
    public PermitGate(final int permits) {
        this.permits = permits;
    }

    /**
     * Waits until at least one permit is available.
     * Does not subtract the permit.
     */
    public void awaitPermit() {
        synchronized (lock) {
            while (permits <= 0)
                lock.await();
        }
    }

    /**
     * Consumes a permit, without waiting.
     */
    public void consumePermit() {
        synchronized (lock) {
            permits--;
        }
    }

    /**
     * Adds a permit.
     */
    public void addPermit() {
        synchronized (lock) {
            // Waiters block only while permits are zero or less, so only the step from 0 to 1 can
            // release them.
            permits++;
            // Wake up if we become satisfied.
            if (permits == 1)
                lock.wakeAll();
        }
    }

    /**
     * Waits with a timeout until at least one permit is available.
     * Does not subtract the permit.
     * @param millis timeout in millis.
     */
    public void awaitPermit(long millis) {
        // A timeout of zero or less falls through to the untimed wait and blocks until a permit
        // appears. A timed wait returns silently when it expires.
        if (millis > 0) {
            long time = SystemClock3.time()+millis;
            synchronized (lock) {
                while (true) {
                    if (permits > 0)
                        return;
                    lock.timedWait(millis);
                    millis = time-SystemClock3.time();
                    if (millis <= 0)
                        return;
                }
            }
        }
        awaitPermit();
    }
}
