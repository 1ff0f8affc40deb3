package prirono;

/**
 * Runs once the HttpConnector started by a StartWorkerTask has finished: its proxy setting
 * becomes the manager's target. A connector that did not succeed passes null, which keeps the
 * current target and marks the state as having none.
 */
public class ResultDispatchTask implements Runnable
{
    final StartWorkerTask owner;
    private final HttpConnector connector;

    @Override
    public void run()
    {
        ProxyConfig target = this.connector.isConnected() ? this.connector.getProxyConfig() : null;
        ProxyTargetManager.updateTargetOf(StartWorkerTask.getOwner(this.owner), target);
    }

    ResultDispatchTask(StartWorkerTask owner, HttpConnector connector)
    {
        this.owner = owner;
        this.connector = connector;
    }
}
