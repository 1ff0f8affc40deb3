package prirono.util;

import prirono.Monitor;
import prirono.ScheduledTask;
import prirono.collections.util.ObjectSet;
import prirono.collections.util.RingDeque;

/**
 * A multicast event.
 * A one-shot instance drops its listeners when fired; listeners added
 * after that are run immediately.
 */
public final class EventSource extends Monitor implements ScheduledTask {
    private final boolean oneShot;
    /**
     * Set to null only when a one-shot instance fires, and that null is what marks it as fired.
     */
    private ObjectSet listeners = new ObjectSet(4);

    /**
     * Constructs a new instance.
     *
     * @param oneShot true if this instance can only be invoked once.
     */
    public EventSource(final boolean oneShot) { this.oneShot = oneShot; }

    /**
     * Constructs a new instance.
     */
    public EventSource() { this(false); }

    /**
     * Returns a handle that removes the given listener when run.
     *
     * @param callback the listener to wrap.
     */
    public ScheduledTask newRemovableHandle(final ScheduledTask callback) {
        return new ListenerRemovalTask(this, callback);
    }

    /**
     * Adds a listener. If this instance is a one-shot instance
     * that has already been fired, the listener will be run immediately.
     * Otherwise, the listener will run the next
     * time the event is fired.
     *
     * @param callback the listener to add.
     */
    public void addListener(final ScheduledTask callback) {
        synchronized (this) {
            // Non-one-shot instances never null their set, so they always store the callback.
            if (!oneShot || listeners != null) {
                listeners.add(callback);
                return;
            }
        }
        // Run outside the lock
        callback.run();
    }

    /**
     * Subscribes the given listener.
     *
     * @param callback the listener to add.
     * @return an object that can be used to remove the listener.
     */
    public ScheduledTask subscribe(ScheduledTask callback) {
        addListener(callback);
        // The handle removes this callback when run. It does nothing after a one-shot fire.
        return newRemovableHandle(callback);
    }

    /**
     * Subscribes a plain runnable; one that is not a ScheduledTask is wrapped so that equal
     * runnables stay equal.
     *
     * @param callback the listener to add.
     * @return an object that can be used to remove the listener.
     */
    public ScheduledTask add(final Runnable callback) {
        return subscribe(callback instanceof ScheduledTask ? (ScheduledTask) callback : new EqualClosure(callback, callback));
    }

    /**
     * Returns a summary description.
     */
    @Override
    public String toString() {
        synchronized (this) {
            return listeners == null ? "Listener("+super.toString()+','+oneShot+",fired)" : "Listener("+super.toString()+','+oneShot+','+listeners.size()+')';
        }
    }

    /**
     * Removes the given listener, unless a one-shot event has already been fired.
     * 
     * @param callback the listener to remove.
     */
    public void removeListener(final ScheduledTask callback) {
        synchronized (this) {
            if (listeners != null)
                listeners.removeKey(callback);
        }
    }

    /**
     * Fires the event.
     */
    @Override
    public void run() {
        fire();
    }

    /**
     * Fires this event. All listeners are invoked outside the lock.
     */
    public void fire() {
        final RingDeque callbacks;
        synchronized (this) {
            // A fired one-shot instance ignores any further fire.
            if (listeners == null)
                return;
            // Snapshot taken under the lock, so listeners added or removed while callbacks run do
            // not change this round.
            callbacks = new RingDeque(listeners.toArray(), false);
            // Mark if one-shot, and fired.
            if (oneShot)
                listeners = null;
        }
        // Callbacks run without this monitor held, so they may call addListener or removeListener
        // on this source. An exception from one callback stops the rest.
        TaskRunner.runAll(callbacks);
    }
}
