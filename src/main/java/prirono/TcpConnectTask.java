package prirono;

import prirono.util.Runnables;

/** Attaches the session of a resolved request to the connection, or
 * dispatches the request when there is none */
public class TcpConnectTask implements Runnable
{
    //the owner of the runnable
    final HttpEndpoint owner;

    // The socket to be connected
    private final DigestSessionHandler connection;

    // The result associated with this connection
    private final ResultFuture request;

    @Override
    public void run()
    {
        // The request is queued on the connection first, in both branches; the cast requires it to
        // implement StatusListener3.
        connection.tryEnqueue(Runnables.toRunnable((StatusListener3) request));
        ChannelHandler context = request.getResultChannel();
        // With a session label present, the connection joins that session.
        if (context != null)
            connection.attachSession(context);
        else
        {
            // Without one, the request is dispatched under "tcpconnect" and its outcome set to
            // NEVER_MIND.
            connection.dispatch(request, "tcpconnect");
            request.adoptOutcome(Outcome.NEVER_MIND);
        }
    }

    // construction and destruction
    /** Creates a task that can be asynchronously scheduled */
    TcpConnectTask(HttpEndpoint parent2, DigestSessionHandler socket2,
            ResultFuture request2)
    {
        owner = parent2;
        connection = socket2;
        request = request2;
    }
}
