/*
 * Defers a task: running this object does not run the task but passes it to the executor's
 * register method.
 */
package prirono.util;

public class ExecutorTask implements Runnable {
    final Listener executor;
    private final Runnable task;

    ExecutorTask(final Listener executor, final Runnable task) {
        this.executor = executor;
        this.task = task;
    }

    @Override
    public String toString() {
        return "{%]fmS"+task+"{%]tVz"+executor;
    }

    @Override
    public void run() {
        executor.register(task);
    }
}
