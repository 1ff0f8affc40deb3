package prirono;

/**
 * Runs the host's onShutdown as a task, so it runs on whatever queue executes this.
 */
public class ShutdownTask4 implements Runnable
{
    final SequentialTaskRunner host;

    @Override
    public void run()
    {
        host.onShutdown();
    }

    ShutdownTask4(SequentialTaskRunner h)
    {
        host = h;
    }
}
