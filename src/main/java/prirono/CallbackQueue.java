/*
 * Runs the tasks held in an insertion-ordered set, at most once across all calls to run.
 */
package prirono;

import prirono.collections.util.CollectionCursor;
import prirono.collections.util.LinkedHashSet;

// Runs each queued task once; later runs do nothing.
public final class CallbackQueue extends Monitor implements
        ScheduledTask {

    private LinkedHashSet queue = new LinkedHashSet(4);

    public void run() {
        CollectionCursor i_;
        // The set is detached under the lock, so a concurrent run sees null and returns; the tasks
        // then run outside the lock.
        synchronized (this) {
            if (queue == null) return;
            i_ = queue.iterator5();
            queue = null;
        }

        while (i_.hasNext()) {
            ScheduledTask r_ = (ScheduledTask) i_.next();
            r_.run();
        }
    }
}
