package prirono;

/**
 * A task queue endpoint with an attached session.
 */
public interface BandwidthEndpoint extends TaskQueue3, Endpoint
{
    public StreamSession getSession();

    /**
     * The measured rate, in bits per second.
     */
    public long getBitRate();

    /**
     * The reserved capacity, in bits per millisecond.
     */
    public long getCapacity();

    /**
     * Sets the task run on each rate update.
     */
    public void setTask(Runnable task);
}
