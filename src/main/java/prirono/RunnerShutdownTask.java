package prirono;

/**
 * Runs the host's onShutdown as a task, so it runs on whatever queue executes this.
 */
public class RunnerShutdownTask implements Runnable
{
    final SequentialTaskRunner host;

    @Override
    public void run()
    {
        host.onShutdown();
    }

    RunnerShutdownTask(SequentialTaskRunner h)
    {
        host = h;
    }
}
