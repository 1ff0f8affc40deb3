package prirono;

public class TcpSocketDecrementTask implements Runnable
{
    final ConnectionContext owner;


    TcpSocketDecrementTask(ConnectionContext context)
    {
        this.owner = context;
    }


    @Override
    public void run()
    {
        // Runs against the context's TCP socket set, passing -1 to moveBack.
        ConnectionContext.getTcpSockets(this.owner).moveBy(-1L);
    }
}
