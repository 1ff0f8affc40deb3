/*
 * Forwards root kind, submit, remove and scheduler calls to the queue from delegate2 and uses that
 * same queue as the EventTarget delegate, so subclasses only choose the target.
 */
package prirono;

public abstract class DelegatingTarget extends DelegatingHandler implements TaskQueue3
{
    @Override
    public final boolean getRootKind()
    {
        return delegate2().getRootKind();
    }

    @Override
    public final boolean submit(Runnable job)
    {
        return delegate2().submit(job);
    }

    @Override
    protected EventTarget delegate()
    {
        return delegate2();
    }

    @Override
    public final Program getScheduler()
    {
        return delegate2().getScheduler();
    }

    @Override
    public final boolean remove(Runnable job)
    {
        return delegate2().remove(job);
    }

    /**
     * Called on every forwarded call, so the target may change between calls.
     */
    protected abstract TaskQueue3 delegate2();
}
