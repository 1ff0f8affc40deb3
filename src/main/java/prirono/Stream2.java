package prirono;

import prirono.util.ByteSink;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

/**
 * One sub-stream of a ConnectionMultiplexer, known by its connection ID. Data delivered for it is
 * kept until taken; the open is confirmed to the peer at most once.
 */
public final class Stream2
{
    final ConnectionMultiplexer owner;
    final int conid;
    final int type;
    boolean confirmed;
    boolean closed;
    private boolean remoteOpened;
    private String name;
    private final RingBuffer received = new RingBuffer();

    /**
     * Registers the stream in the multiplexer's open streams under its ID.
     */
    Stream2(ConnectionMultiplexer owner, int conid, int type)
    {
        this.owner = owner;
        this.conid = conid;
        this.type = type;
        owner.openStreams.put(Integer.valueOf(conid), this);
    }

    /**
     * Keeps the rest of the frame. The caller's buffer is never taken, so this returns false.
     */
    boolean deliver(ByteSink in, boolean complete, RingBuffer to)
    {
        if (!closed)
            received.writeBytes(in.toByteArray());
        return false;
    }

    /**
     * Only an open stream is confirmed.
     */
    boolean shouldConfirm()
    {
        return !closed;
    }

    void readName(ByteSink in) throws EndOfInputException
    {
        name = in.readPrefixedString();
    }

    void onConfirmed()
    {
        confirmed = true;
    }

    public boolean isActive()
    {
        return owner.isActive();
    }

    /**
     * Takes everything received so far.
     */
    public RingBuffer take()
    {
        return new RingBuffer(received.takeBytes());
    }

    static void setRemoteOpened(Stream2 s, boolean opened)
    {
        s.remoteOpened = opened;
    }

    /**
     * Confirms a remotely opened stream to the peer, once: token 65328 followed by the ID.
     */
    static void sendAcks(Stream2 s)
    {
        if (s.remoteOpened && !s.confirmed && !s.closed)
        {
            RingBuffer frame = s.owner.frameBuilder.create(s.owner.headerLength + 2);
            frame.writeShort(65328);
            frame.writeShort(s.conid);
            s.owner.sendFrame(frame);
            s.confirmed = true;
        }
    }

    /**
     * Sends the stream's name, when it has one, and any pending confirmation.
     */
    static void flushNow(Stream2 s)
    {
        if (s.name != null && !s.closed)
            s.owner.sendStreamName(s.conid, s.name);
        sendAcks(s);
    }

    @Override
    public String toString()
    {
        return "Stream2 " + conid + (name != null ? " " + name : "");
    }
}
