package prirono;

public class StartWorkerTask implements Runnable
{
    final ProxyTargetManager owner;

    @Override
    public void run()
    {
        HttpConnector connector = new HttpConnector(owner.timer,
                                                    ProxyTargetManager.configOf(owner));
        // The connector is stored on the owner before it starts. ResultDispatchTask gets this task
        // and the connector once the connector finishes.
        ProxyTargetManager.setConnector(owner, connector);
        connector.start();
        connector.onFinished(new ResultDispatchTask(this, connector));
    }

    static ProxyTargetManager getOwner(StartWorkerTask task)
    {
        return task.owner;
    }

    StartWorkerTask(ProxyTargetManager owner)
    {
        this.owner = owner;
    }
}
