/*
 * Cancels the wrapped task on its owner program when run.
 */
package prirono;

public class DeferredTask implements Runnable {
    final Program owner;
    private final Runnable task;

    @Override
    public void run() {
        this.owner.cancel(this.task);
    }

    DeferredTask(final Program owner, final Runnable task) {
        this.owner = owner;
        this.task = task;
    }
}
