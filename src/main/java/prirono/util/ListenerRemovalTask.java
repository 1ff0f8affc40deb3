/*
 * A handle from EventSource.newRemovableHandle; running it removes the stored callback from that
 * event source, which has no effect once a one-shot event has fired.
 */
package prirono.util;

import prirono.ScheduledTask;

public class ListenerRemovalTask implements ScheduledTask {
    final EventSource listener;
    private final ScheduledTask callback;

    ListenerRemovalTask(final EventSource listener, final ScheduledTask callback) {
        this.listener = listener;
        this.callback = callback;
    }

    @Override
    public String toString() {
        return "{%]O3u"+callback+"{%]tVz"+listener;
    }

    /**
     * Removes the callback from the event source.
     */
    @Override
    public void run() {
        listener.removeListener(callback);
    }
}
