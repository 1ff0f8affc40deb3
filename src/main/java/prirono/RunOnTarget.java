package prirono;

/**
 * Runs a task on the target program.
 */
public class RunOnTarget implements Runnable {

    final Program target;
    private final Runnable task;

    @Override
    public void run() {
        // Passes the task to target.runTask instead of calling it directly.
        this.target.submit(this.task);
    }

    RunOnTarget(final Program target, final Runnable task) {
        this.target = target;
        this.task = task;
    }
}
