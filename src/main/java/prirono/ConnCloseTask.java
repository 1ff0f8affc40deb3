package prirono;

public class ConnCloseTask implements Runnable
{
    final HttpConnection2 owner;

    @Override
    public void run()
    {
        // Does nothing once the owner is ready.
        if (this.owner.hasEnded()) return;
        // With keep-alive and no request in flight, reconnects along the old route. The route is
        // read before activeConnection is cleared. Otherwise the connection is released.
        if ((HttpConnection2.pendingRequest(this.owner) == null)
                && (this.owner.keepAlive))
        {
            Log2.log(this + "{%]8oX"
                    + this.owner.activeConnection.describe(), 15, "{%]kc4");
            this.owner.established = false;
            ContainerNode localContainerNode = this.owner.activeConnection.endpoint;
            this.owner.activeConnection = null;
            HttpConnection2.reconnect(this.owner, localContainerNode);
        }
        else
        {
            HttpConnection2.release(this.owner, (HttpRequestHandler2) this.owner.activeConnection, "conn");
        }
    }

    ConnCloseTask(HttpConnection2 owner)
    {
        this.owner = owner;
    }
}
