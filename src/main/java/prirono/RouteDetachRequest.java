package prirono;

public class RouteDetachRequest implements ScheduledTask
{
    final FetchTask task;
    private final PeerLinkAcceptor connector;
    private final PeerRoute route;

    @Override
    public void run()
    {
        // The route is connected only when this task runs, not when the task is created.
        PeerLinkAcceptor.invokeDispatchState(this.connector, this.route);
    }

    RouteDetachRequest(FetchTask fetchTask, PeerLinkAcceptor connector, PeerRoute route)
    {
        this.task = fetchTask;
        this.connector = connector;
        this.route = route;
    }
}
