package prirono.util;

import prirono.collections.util.BaseCollection;
import prirono.collections.util.CollectionCursor;
import prirono.collections.util.RingDeque;

/**
 * Runs collections of tasks.
 */
public final class TaskRunner {
    /**
     * Runs all tasks in the given collection.
     */
    public static void runAll(final BaseCollection tasks) {
        for (CollectionCursor it = tasks.iterator(); it.hasNext(); ) {
            ((Runnable)it.next()).run();
        }
    }

    /**
     * Runs all tasks in the given deque.
     */
    public static void runAll(final RingDeque tasks) {
        // Size is read once, so only the entries present at the start are visited. An exception
        // from one task stops the rest.
        for (int n=tasks.size(),i=0; i<n; i++) {
            ((Runnable)tasks.get(i)).run();
        }
    }
}
