package prirono;

public class StartWorkerTask implements Runnable
{
    final ConnectionManager2 owner;

    @Override
    public void run()
    {
        HttpConnector connector = new HttpConnector(owner.timer,
                                                    ConnectionManager2.configOf(owner));
        // The connector is stored on the owner before it starts. ResultDispatchTask gets this task
        // and the connector once the connector finishes.
        ConnectionManager2.setConnector(owner, connector);
        connector.start();
        connector.onFinished(new ResultDispatchTask(this, connector));
    }

    static ConnectionManager2 getOwner(StartWorkerTask task)
    {
        return task.owner;
    }

    StartWorkerTask(ConnectionManager2 owner)
    {
        this.owner = owner;
    }
}
