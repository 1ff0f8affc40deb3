package prirono;

/**
 * Scheduled callback that runs the multiplexer's timeout handling.
 */
public class MuxTimeoutTask implements Runnable
{
    final ConnectionMultiplexer owner;

    MuxTimeoutTask(ConnectionMultiplexer owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        ConnectionMultiplexer.fireTimeout(owner);
    }
}
