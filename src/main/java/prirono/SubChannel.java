package prirono;

import prirono.util.RingBuffer;

/**
 * A session of a factory built on another program. When that session ends, its peer is moved
 * back to this handle's program and attached here; a failure is taken over as it is.
 */
public final class SubChannel extends RequestHandle
{
    private final StreamFactory2 factory;
    private final Program program;
    private final ConnectionType type;
    private final RingBuffer buffer;
    private RequestHandle inner;

    SubChannel(StreamFactory2 factory, ConnectionContext context, Program program, ConnectionType type, RingBuffer buffer)
    {
        super(context, factory);
        this.factory = factory;
        this.program = program;
        this.type = type;
        this.buffer = buffer;
        // A program that refuses the task is shutting down.
        if (!program.submit(this::open))
            reportError(40025);
    }

    /** Runs on the other program. */
    private void open()
    {
        this.inner = this.factory.buildSession(this.program.getConnectionContext(), this.type, this.buffer);
        this.inner.submit(new SubChannelDoneTask(this));
    }

    /**
     * The inner session has ended: a connected one hands its peer over, any other outcome is
     * adopted.
     */
    static void close(SubChannel channel)
    {
        final RequestHandle session = channel.inner;
        if (session.isConnected() && session.getRequest() != null)
            session.getRequest().attachTo(channel.timer, new SubChannelPeerListener(channel));
        else
            channel.dispatch(session, "subchannel");
    }

    void handlePeer(PeerHandler conn)
    {
        setRequest(conn);
    }
}
