/*
 * Broadcasts one callback over groups. Each element of items is itself an ObjectSet, and each one
 * is passed with the callback to ForwardingChannel.broadcast in iteration order.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.ObjectSet;

public class TaskBatchRunner
implements Runnable {
    final Dispatcher owner;
    private final ObjectSet items;
    private final KeyedValue callback;

    @Override
    public void run() {
        CollectionCursor cursor = this.items.iterator4();
        while (cursor.hasNext()) {
            ForwardingChannel.broadcast((ObjectSet)cursor.next(), this.callback);
        }
    }

    TaskBatchRunner(Dispatcher owner, ObjectSet items, KeyedValue callback) {
        this.owner = owner;
        this.items = items;
        this.callback = callback;
    }
}
