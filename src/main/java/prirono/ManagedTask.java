package prirono;

/**
 * Runs a task inside the queue's enter/checkIn pair, so the queue's pending tasks wait until it
 * is done. After the queue has drained, the task runs without entering.
 */
public class ManagedTask implements Runnable {
    final DeferredTaskQueue queue;
    private final Object task;

    @Override
    public void run() {
        if (queue.enter(this)) {
            try {
                ((Runnable) task).run();
            } finally {
                queue.checkIn(this);
            }
        } else {
            ((Runnable) task).run();
        }
    }

    ManagedTask(DeferredTaskQueue queue, Object task) {
        this.queue = queue;
        this.task = task;
    }
}
