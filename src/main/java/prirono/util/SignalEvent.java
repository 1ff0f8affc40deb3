package prirono.util;

import prirono.Monitor;
import prirono.ScheduledTask;

/**
 * Can be notified or waited.
 */
public final class SignalEvent extends Monitor implements ScheduledTask {
    /**
     * Auto-reset flag: one awaitSignal consumes it, and several signals before a wait count as
     * one.
     */
    private boolean signaled;

    /**
     * Activates the signal.
     * Implementation of ScheduledTask.
     */
    @Override
    public void run() {
        signal();
    }

    /**
     * Activates the signal.
     */
    public synchronized void signal() {
        signaled = true;
        wakeOne();
    }

    /**
     * Waits until signaled, then resets the signal.
     */
    public synchronized void awaitSignal() {
        // The flag is checked again after every wake-up.
        while (!signaled)
            await();
        signaled = false;
    }

    /**
     * Constructs a new instance.
     * 
     * @param signaled initial signal state of this instance.
     */
    public SignalEvent(boolean signaled) {
        this.signaled = signaled;
    }
    
    /**
     * Constructs an unsignaled instance.
     */
    public SignalEvent() { this(false); }
}
