package prirono;

import prirono.util.ByteReader;
import prirono.util.ByteSink;
import prirono.util.EndOfInputException;
import prirono.util.RingBuffer;

/**
 * One sub-stream of a ConnectionMultiplexer, known by its connection ID, and a peer of its own:
 * what is written goes out as data frames under the ID, and data delivered for it goes to its
 * source, or waits until one is set. The open is confirmed to the peer at most once.
 */
public final class MultiplexedStream extends TaskQueueBase
{
    final ConnectionMultiplexer owner;
    final int conid;
    final int type;
    boolean confirmed;
    boolean closed;
    private boolean remoteOpened;
    private String name;

    /**
     * A stream the peer opened. Registers the stream in the multiplexer's open streams under its
     * ID.
     */
    MultiplexedStream(ConnectionMultiplexer owner, int conid, int type)
    {
        this(owner, conid, type, owner.connection.getOutbound());
    }

    /**
     * A stream this side opens toward address on a free ID of the multiplexer (see
     * nextFreeConid); open sends it to the peer.
     */
    MultiplexedStream(ConnectionMultiplexer owner, Integer conid, StreamFactory2 address, int type)
    {
        this(owner, conid.intValue(), type, address);
    }

    private MultiplexedStream(ConnectionMultiplexer owner, int conid, int type, StreamFactory2 outbound)
    {
        super(owner.timer, owner.connection.getInbound(), outbound);
        this.owner = owner;
        this.conid = conid;
        this.type = type;
        owner.openStreams.put(Integer.valueOf(conid), this);
        start();
    }

    /**
     * Opens the stream at the peer: token 65323, the ID and the type, followed by the first data
     * if any. The stream is then the opener's peer; the peer's confirmation (65328) arrives later.
     */
    void open(ChannelOpener opener, RingBuffer data)
    {
        final int length = data != null ? data.length() : 0;
        RingBuffer frame = owner.frameBuilder.create(owner.headerLength + 4 + length);
        frame.writeShort(65323);
        frame.writeShort(conid);
        frame.writeShort(type);
        if (length > 0)
            frame.appendFrom(data);
        // Rejection ignored, as for the multiplexer's other control frames.
        owner.sendFrame(frame);
        opener.setRequest(this);
    }

    /**
     * Hands the rest of the frame to the source, or queues it until a source is set. True when the
     * caller's buffer was taken.
     */
    boolean deliver(ByteSink in, boolean complete, RingBuffer to)
    {
        return !closed && tryWrite(in, complete, to);
    }

    /**
     * Sends data as a frame under this stream's ID. True when the reused buffer was accepted;
     * nothing is sent once the stream has stopped.
     */
    @Override
    public boolean write(ByteReader data, boolean uninterrupt, RingBuffer out)
    {
        return isRunning() && owner.sendData(conid, data, uninterrupt, out);
    }

    @Override
    public boolean isRunning()
    {
        return isInProgress();
    }

    /**
     * An error message ends the stream with 40104 and that message.
     */
    @Override
    public void onMessage(String msg)
    {
        if (isRunning())
            applyStateValue(40104, msg);
    }

    /**
     * The stream leaves the multiplexer's open streams when it ends.
     */
    @Override
    protected void onEnd()
    {
        closed = true;
        Integer key = Integer.valueOf(conid);
        if (owner.openStreams.transform(key) == this)
            owner.openStreams.remove(key);
    }

    /**
     * Options, limits and frame header are those of the multiplexer's connection, whose frames
     * also carry the stream ID.
     */
    @Override
    public Object getAttribute(int attrId, Object defaultValue)
    {
        return owner.connection.getAttribute(attrId, defaultValue);
    }

    @Override
    public int getReadLimit()
    {
        return owner.connection.getReadLimit();
    }

    @Override
    public int getCount2()
    {
        return owner.connection.getCount2();
    }

    @Override
    public int headerLength()
    {
        return owner.headerLength;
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

    static void setRemoteOpened(MultiplexedStream s, boolean opened)
    {
        s.remoteOpened = opened;
    }

    /**
     * Confirms a remotely opened stream to the peer, once: token 65328 followed by the ID.
     */
    static void sendAcks(MultiplexedStream s)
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
    static void flushNow(MultiplexedStream s)
    {
        if (s.name != null && !s.closed)
            s.owner.sendStreamName(s.conid, s.name);
        sendAcks(s);
    }

    @Override
    public String toString()
    {
        return "MultiplexedStream " + conid + (name != null ? " " + name : "");
    }
}
