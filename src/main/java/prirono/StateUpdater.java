package prirono;

import prirono.util.ByteReader;

/**
 * Readiness of an SslStreamChannel as its users see it. The users' read and write handlers are
 * registered here and run when the engine can go on; the transport below gets read or write
 * interest only while the engine needs it.
 */
final class StateUpdater extends ReadinessChannel
{
    private final SslStreamChannel owner;

    /** Operation in progress on the channel: 4 reading, 8 writing, 0 none. */
    private int busy;

    /** Set when the users' handlers are due without new transport data. */
    private boolean ready;

    /** Set while pending ciphertext waits for the transport's write handler. */
    boolean attached;

    /** Set while the transport's read handler is installed. */
    boolean readRegistered;

    /** Runs once the pending ciphertext is written; set by shutdownOutput. */
    private Reloadable callback;

    private final IoTask readTask = new IoTask(this);

    private final ReadHandler writeTask = new ReadHandler(this);

    StateUpdater(SslStreamChannel owner)
    {
        super(owner.timer);
        this.owner = owner;
    }

    static SslStreamChannel getOwner(StateUpdater updater)
    {
        return updater.owner;
    }

    /**
     * Leftover plaintext is still buffered: the users' handlers run again from the proxy task
     * without waiting for the transport.
     */
    static void reschedule(StateUpdater updater)
    {
        updater.busy = 0;
        updater.ready = true;
        SslStreamChannel.proxyTaskOf(updater.owner).schedule();
    }

    void expect(int operation)
    {
        busy = operation;
    }

    void done()
    {
        busy = 0;
        ready = false;
        updateInterest();
    }

    boolean isBusy()
    {
        return busy != 0;
    }

    boolean isReady()
    {
        return ready;
    }

    boolean isReadRegistered()
    {
        return readRegistered;
    }

    void setCallback(Reloadable callback)
    {
        this.callback = callback;
    }

    void trace(String operation)
    {
        Log2.log((Object) (owner + " " + operation + " busy=" + busy + " ready=" + ready + " " + dump()), 15, "ssl");
    }

    /**
     * Read interest when plaintext or encrypted input is waiting or the inbound side has ended
     * (the reader then sees -1); write interest when no ciphertext is pending.
     */
    void refreshInterest()
    {
        int ops = 0;
        if (ready || owner.engine.hasPendingInput() || owner.engine.isFinished()
                || !SslStreamChannel.inputBufferOf(owner).isEmpty())
            ops |= 4;
        if (owner.engine.getOutboundSize() == 0 && !SslStreamChannel.outboundDoneOf(owner))
            ops |= 8;
        setInterestOps(ops);
    }

    /**
     * Installs the transport's read handler while a user waits to read and nothing is buffered,
     * and its write handler while ciphertext is pending.
     */
    void updateInterest()
    {
        final ChannelHandler transport = SslStreamChannel.transportOf(owner);
        final boolean wantRead = isReadInterested() && !ready;
        if (wantRead && !readRegistered) {
            readRegistered = true;
            transport.setReadHandler(readTask);
        } else if (!wantRead && readRegistered) {
            readRegistered = false;
            transport.clearReadHandler(readTask);
        }
        final boolean wantWrite = owner.engine.getOutboundSize() > 0;
        if (wantWrite && !attached) {
            attached = true;
            transport.setWriteHandler(writeTask);
        } else if (!wantWrite && attached) {
            release();
        }
    }

    /** Runs the users' handlers that the engine's state now allows. */
    void processPending()
    {
        refreshInterest();
        runHandlers();
    }

    void onReadable()
    {
        processPending();
    }

    /** Hands pending ciphertext to the transport. */
    void consume(ByteReader pending)
    {
        if (pending != null && !pending.isEmpty())
            SslStreamChannel.transportOf(owner).read(pending);
    }

    /** The pending ciphertext is written: the write handler goes and the callback runs once. */
    void release()
    {
        if (attached) {
            attached = false;
            SslStreamChannel.transportOf(owner).clearWriteHandler(writeTask);
        }
        final Reloadable cb = callback;
        callback = null;
        if (cb != null)
            cb.reload();
    }

    @Override
    protected void onStateChanged(int state)
    {
        updateInterest();
        if (ready && state != 0)
            SslStreamChannel.proxyTaskOf(owner).schedule();
    }

    @Override
    public void onStatus(Outcome status)
    {
        // Closing drops the users' handlers and the transport's interest.
        reset();
        ready = false;
        updateInterest();
    }
}
