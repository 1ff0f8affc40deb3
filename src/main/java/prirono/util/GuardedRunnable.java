package prirono.util;

/**
 * A {@link GuardedRunnable} <i>runs</i> by removing its task from a
 * {@link Listener}.
 */
public class GuardedRunnable implements Runnable
{
    final Listener listener;
    final private Runnable task;

    /**
     * Package-private, so instances come from Listener.wrap and Listener.addAndWrap.
     */
    GuardedRunnable(final Listener listener, final Runnable task)
    {
        this.listener = listener;
        this.task = task;
    }

    public String toString()
    {
        return "{%]O3u" + this.task + "{%]tVz" + this.listener;
    }

    /**
     * The task itself never runs here; it is only unregistered, so later fires of the listener
     * skip it.
     */
    public void run()
    {
        listener.remove(this.task);
    }
}
