package prirono;

public class FinalChunkDoneTask implements Runnable
{
    final HttpTunnelChannel owner;

    private final DataStreamTask request;

    @Override
    public void run()
    {
        // Only failures reach the tunnel channel; success needs nothing here.
        if (!this.request.isConnected())
        {
            HttpTunnelChannel.adoptOf(this.owner, (StateReader) this.request);
        }
    }

    FinalChunkDoneTask(HttpTunnelChannel owner,
                DataStreamTask request)
    {
        this.owner = owner;
        this.request = request;
    }
}
