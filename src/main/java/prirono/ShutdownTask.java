/*
 * When run, shuts down the Program that owns the given SliceScheduler.
 */
package prirono;

public class ShutdownTask implements Runnable {

    @Override
    public void run() {
        Program.shutdown(SliceScheduler.getOwner(owner));
    }

    ShutdownTask(final SliceScheduler scheduler) {
        this.owner = scheduler;
    }

    final SliceScheduler owner;
}
