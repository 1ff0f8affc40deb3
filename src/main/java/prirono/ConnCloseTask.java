package prirono;

public class ConnCloseTask implements Runnable
{
    final HttpClientRequest owner;

    @Override
    public void run()
    {
        // Does nothing once the owner is ready.
        if (this.owner.hasEnded()) return;
        // With keep-alive and no request in flight, reconnects along the old route. The route is
        // read before activeConnection is cleared. Otherwise the connection is released.
        if ((HttpClientRequest.pendingRequest(this.owner) == null)
                && (this.owner.keepAlive))
        {
            Log2.log(this + "{%]8oX"
                    + this.owner.activeConnection.describe(), 15, "{%]kc4");
            this.owner.established = false;
            ContainerNode localContainerNode = this.owner.activeConnection.endpoint;
            this.owner.activeConnection = null;
            HttpClientRequest.reconnect(this.owner, localContainerNode);
        }
        else
        {
            HttpClientRequest.release(this.owner, (PooledHttpConnection) this.owner.activeConnection, "conn");
        }
    }

    ConnCloseTask(HttpClientRequest owner)
    {
        this.owner = owner;
    }
}
