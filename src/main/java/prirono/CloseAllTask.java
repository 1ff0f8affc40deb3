package prirono;

/**
 * Close hook of a {@link SessionClockFactory}: closes every clock and slot the queue created and removes the
 * close listeners it added to its session.
 */
public class CloseAllTask implements Runnable {
    final SessionClockFactory owner;

    CloseAllTask(final SessionClockFactory owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Copies first: closing a value takes it out of readyTasks.
        final Object[] values = owner.readyTasks.toArray();
        for (int i = 0; i < values.length; i++) {
            ((StatusListener3) values[i]).close();
        }
        final Object[] listeners = owner.pendingTasks.toArray();
        for (int i = 0; i < listeners.length; i++) {
            owner.removeListener((Runnable) listeners[i]);
        }
    }
}
