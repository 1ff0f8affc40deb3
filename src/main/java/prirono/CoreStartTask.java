package prirono;

/**
 * Close listener of a pending stream's transport: the stream is closed and released.
 */
public class CoreStartTask implements Runnable {
    final PendingStream owner;

    CoreStartTask(PendingStream owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.open = false;
        }
        PendingStream.releaseSession(owner);
    }
}
