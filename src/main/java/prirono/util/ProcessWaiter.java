/*
 * Thread body that blocks until the process exits and then runs the exit callback.
 */
package prirono.util;

import prirono.Log2;
import prirono.ManagedThread;
import prirono.ScheduledTask;

/**
 * Waits for a process to exit, then runs a callback.
 */
public class ProcessWaiter extends ManagedThread {
    private final ScheduledTask onExit;
    private final Process process;

    @Override
    public void runTask() {
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Log2.log(e, "{%]qm6", 5, "{%]rIj");
        }
        // This runs even when the wait was interrupted and only logged, so the callback can fire
        // before the process has exited.
        onExit.run();
    }

    ProcessWaiter(final String name, final Process process, final ScheduledTask onExit) {
        super(name);
        this.process = process;
        this.onExit = onExit;
    }
}
