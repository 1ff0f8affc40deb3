package prirono;

import prirono.collections.util.ObjectSet;

/**
 * Releases the listeners an {@link AbstractStream} has taken out of its map, passing each the
 * same value. Runs on the stream's program.
 */
public class NotifyListenersTask implements Runnable {
    final AbstractStream owner;
    private final ObjectSet targets;
    private final KeyedValue value;

    @Override
    public void run() {
        ForwardingChannel.broadcast(this.targets, this.value);
    }

    NotifyListenersTask(final AbstractStream owner, final ObjectSet targets, final KeyedValue value) {
        this.owner = owner;
        this.targets = targets;
        this.value = value;
    }
}
