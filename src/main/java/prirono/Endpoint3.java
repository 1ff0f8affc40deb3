package prirono;

/**
 * A task queue endpoint with an attached session.
 */
public interface Endpoint3 extends TaskQueue3, Endpoint
{
    public ExtendedListener getSession();
}
