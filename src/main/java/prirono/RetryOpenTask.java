package prirono;

/**
 * Opens the channel of a ManagedSession again after a failed open.
 */
public class RetryOpenTask implements Runnable {
    final ManagedSession owner;

    @Override
    public void run() {
        ManagedSession.openOf(owner);
    }

    RetryOpenTask(ManagedSession owner) {
        this.owner = owner;
    }
}
