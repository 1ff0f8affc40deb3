package prirono;

public class DeferredRunnable2 implements ScheduledTask
{
    final FetchTask task;
    private final Connector3 connector;
    private final PeerRoute route;

    @Override
    public void run()
    {
        // The route is connected only when this task runs, not when the task is created.
        Connector3.invokeDispatchState(this.connector, this.route);
    }

    DeferredRunnable2(FetchTask fetchTask, Connector3 connector, PeerRoute route)
    {
        this.task = fetchTask;
        this.connector = connector;
        this.route = route;
    }
}
