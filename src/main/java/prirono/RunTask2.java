package prirono;

/**
 * Scheduled callback that runs the multiplexer's timeout handling.
 */
public class RunTask2 implements Runnable
{
    final ConnectionMultiplexer owner;

    RunTask2(ConnectionMultiplexer owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        ConnectionMultiplexer.fireTimeout(owner);
    }
}
